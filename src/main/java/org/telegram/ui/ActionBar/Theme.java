/*
 * The app's colours and the small drawables built from them. Each colour has an int key
 * (key_*) with a default from the light palette: white window background, black and grey
 * texts, blue accents and links and action bars, red for destructive actions, green for sent/read
 * checks and outgoing bubbles.
 * A screen that has its own colours passes a ResourcesProvider; without one the defaults apply.
 */
package org.telegram.ui.ActionBar;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

public class Theme {

    /** Colours of one screen or sheet that differ from the app's; {@code getColor(key)} returns ARGB. */
    public interface ResourcesProvider {
        int getColor(int key);
    }

    /** A view that re-reads its colours when the theme changes. */
    public interface Colorable {
        void updateColors();
    }

    public static final int key_windowBackgroundWhite = 0;
    public static final int key_windowBackgroundWhiteBlackText = 1;
    public static final int key_windowBackgroundWhiteGrayText = 2;
    public static final int key_windowBackgroundWhiteGrayText2 = 3;
    public static final int key_windowBackgroundWhiteHintText = 4;
    public static final int key_windowBackgroundWhiteBlueText = 5;
    public static final int key_windowBackgroundWhiteBlueText2 = 6;
    public static final int key_windowBackgroundWhiteBlueText4 = 7;
    public static final int key_windowBackgroundWhiteBlueHeader = 8;
    public static final int key_windowBackgroundWhiteLinkText = 9;
    public static final int key_windowBackgroundWhiteGrayIcon = 10;
    public static final int key_windowBackgroundGray = 11;
    public static final int key_graySection = 12;
    public static final int key_divider = 13;
    public static final int key_listSelector = 14;
    public static final int key_text_RedBold = 15;
    public static final int key_text_RedRegular = 16;
    public static final int key_dialogBackground = 17;
    public static final int key_dialogTextBlack = 18;
    public static final int key_dialogTextGray2 = 19;
    public static final int key_dialogTextGray3 = 20;
    public static final int key_featuredStickers_addButton = 21;
    public static final int key_featuredStickers_buttonText = 22;
    public static final int key_actionBarDefaultSubmenuBackground = 23;
    public static final int key_actionBarDefaultSubmenuItem = 24;
    public static final int key_chats_actionBackground = 25;
    public static final int key_chats_sentCheck = 26;
    public static final int key_chats_sentReadCheck = 27;
    public static final int key_chat_serviceText = 28;
    public static final int key_chat_messagePanelText = 29;
    public static final int key_chat_messagePanelHint = 30;
    public static final int key_chat_messagePanelSend = 31;
    public static final int key_chat_compact_sideButtonIcon = 32;
    public static final int key_chat_mediaSentCheck = 33;
    public static final int key_chat_outSentCheck = 34;
    public static final int key_chat_outSentCheckSelected = 35;
    public static final int key_chat_outSentCheckRead = 36;
    public static final int key_chat_outSentCheckReadSelected = 37;
    public static final int key_chat_inAudioTitleText = 38;
    public static final int key_chat_inAudioPerformerText = 39;
    public static final int key_chat_inAudioPerformerSelectedText = 40;
    public static final int key_chat_inAudioDurationText = 41;
    public static final int key_chat_inAudioDurationSelectedText = 42;
    public static final int key_chat_inAudioProgress = 43;
    public static final int key_chat_inAudioSelectedProgress = 44;
    public static final int key_chat_inAudioSeekbar = 45;
    public static final int key_chat_inAudioCacheSeekbar = 46;
    public static final int key_chat_inAudioSeekbarSelected = 47;
    public static final int key_chat_inAudioSeekbarFill = 48;
    public static final int key_chat_inVoiceSeekbarFill = 49;
    public static final int key_chat_inReactionButtonBackground = 50;
    public static final int key_chat_outAudioTitleText = 51;
    public static final int key_chat_outAudioPerformerText = 52;
    public static final int key_chat_outAudioPerformerSelectedText = 53;
    public static final int key_chat_outAudioDurationText = 54;
    public static final int key_chat_outAudioDurationSelectedText = 55;
    public static final int key_chat_outAudioProgress = 56;
    public static final int key_chat_outAudioSelectedProgress = 57;
    public static final int key_chat_outVoiceSeekbarFill = 58;
    public static final int key_chat_outReactionButtonBackground = 59;
    public static final int key_actionBarDefault = 60;
    public static final int key_chat_inBubble = 61;
    public static final int key_chat_inBubbleSelected = 62;
    public static final int key_chat_outBubble = 63;
    public static final int key_chat_outBubbleSelected = 64;

    private static final int[] defaultColors = {
        0xffffffff, // windowBackgroundWhite
        0xff222222, // windowBackgroundWhiteBlackText
        0xff8a8a8a, // windowBackgroundWhiteGrayText
        0xff82868a, // windowBackgroundWhiteGrayText2
        0xffa8a8a8, // windowBackgroundWhiteHintText
        0xff4092cd, // windowBackgroundWhiteBlueText
        0xff3a95d5, // windowBackgroundWhiteBlueText2
        0xff1c93e3, // windowBackgroundWhiteBlueText4
        0xff3a95d5, // windowBackgroundWhiteBlueHeader
        0xff2678b6, // windowBackgroundWhiteLinkText
        0xff81868b, // windowBackgroundWhiteGrayIcon
        0xfff0f0f0, // windowBackgroundGray
        0xfff5f5f5, // graySection
        0xffd9d9d9, // divider
        0x0f000000, // listSelector
        0xffcc2929, // text_RedBold
        0xffcf3030, // text_RedRegular
        0xffffffff, // dialogBackground
        0xff222222, // dialogTextBlack
        0xff757575, // dialogTextGray2
        0xff999999, // dialogTextGray3
        0xff50a8eb, // featuredStickers_addButton
        0xffffffff, // featuredStickers_buttonText
        0xffffffff, // actionBarDefaultSubmenuBackground
        0xff222222, // actionBarDefaultSubmenuItem
        0xff65a9e0, // chats_actionBackground
        0xff46aa36, // chats_sentCheck
        0xff46aa36, // chats_sentReadCheck
        0xffffffff, // chat_serviceText
        0xff000000, // chat_messagePanelText
        0xffa4acb3, // chat_messagePanelHint
        0xff62b0eb, // chat_messagePanelSend
        0xff8e959b, // chat_compact_sideButtonIcon
        0xffffffff, // chat_mediaSentCheck
        0xff5db050, // chat_outSentCheck
        0xff5db050, // chat_outSentCheckSelected
        0xff5db050, // chat_outSentCheckRead
        0xff5db050, // chat_outSentCheckReadSelected
        0xff4e9ad4, // chat_inAudioTitleText
        0xff2f3438, // chat_inAudioPerformerText
        0xff2f3438, // chat_inAudioPerformerSelectedText
        0xffa1aab3, // chat_inAudioDurationText
        0xff89b4c1, // chat_inAudioDurationSelectedText
        0xffffffff, // chat_inAudioProgress
        0xffeff8fe, // chat_inAudioSelectedProgress
        0xffe4eaf0, // chat_inAudioSeekbar
        0x3fe4eaf0, // chat_inAudioCacheSeekbar
        0xffbcdee8, // chat_inAudioSeekbarSelected
        0xff72b5e8, // chat_inAudioSeekbarFill
        0xff72b5e8, // chat_inVoiceSeekbarFill
        0xff78b3e2, // chat_inReactionButtonBackground
        0xff55ab4f, // chat_outAudioTitleText
        0xff45963b, // chat_outAudioPerformerText
        0xff45963b, // chat_outAudioPerformerSelectedText
        0xff65b05b, // chat_outAudioDurationText
        0xff65b05b, // chat_outAudioDurationSelectedText
        0xffefffde, // chat_outAudioProgress
        0xffe1f8cf, // chat_outAudioSelectedProgress
        0xff78c272, // chat_outVoiceSeekbarFill
        0xff78c272, // chat_outReactionButtonBackground
        0xff527da3, // actionBarDefault
        0xffffffff, // chat_inBubble
        0xffe3e8ec, // chat_inBubbleSelected
        0xffe1ffc7, // chat_outBubble
        0xffc6ecab, // chat_outBubbleSelected
    };

    /** Colours in use, indexed by key; starts as the defaults. */
    private static final int[] currentColors = defaultColors.clone();

    /** A 1px line in the divider colour, for cells that draw their own bottom line. */
    public static Paint dividerPaint;

    static {
        try {
            dividerPaint = new Paint();
            dividerPaint.setColor(getColor(key_divider));
            dividerPaint.setStrokeWidth(1);
        } catch (Throwable ignore) {
            // No graphics host (plain JVM): colours still work, the paint stays null.
        }
    }

    public static int getColor(int key) {
        if (key < 0 || key >= currentColors.length) {
            return 0xff000000;
        }
        return currentColors[key];
    }

    /** The provider's colour when there is a provider, else the app's colour. */
    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        if (resourcesProvider != null) {
            return resourcesProvider.getColor(key);
        }
        return getColor(key);
    }

    /** The colour with its alpha multiplied by {@code multiply} (clamped to 0..1). */
    public static int multAlpha(int color, float multiply) {
        if (multiply >= 1f) {
            return color;
        }
        float m = Math.max(0f, multiply);
        return (color & 0x00ffffff) | ((int) (Color.alpha(color) * m) << 24);
    }

    /** A rectangle with corner radius {@code rad} (px) filled with {@code defaultColor}. */
    public static Drawable createRoundRectDrawable(int rad, int defaultColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(rad);
        drawable.setColor(defaultColor);
        return drawable;
    }

    /** A circle of diameter {@code size} (px) filled with {@code color}. */
    public static Drawable createCircleDrawable(int size, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * A rounded rectangle in {@code defaultColor} (0 = transparent) with a ripple in
     * {@code pressedColor} clipped to the same shape.
     */
    public static Drawable createSimpleSelectorRoundRectDrawable(int rad, int defaultColor, int pressedColor) {
        Drawable content = defaultColor == 0 ? null : createRoundRectDrawable(rad, defaultColor);
        Drawable mask = createRoundRectDrawable(rad, 0xffffffff);
        return new RippleDrawable(ColorStateList.valueOf(pressedColor), content, mask);
    }

    /**
     * A touch ripple in {@code color}. Type 1 (and 5) is a borderless circle, as for icon
     * buttons; any other type fills the view's bounds.
     */
    public static Drawable createSelectorDrawable(int color, int maskType) {
        Drawable mask = (maskType == 1 || maskType == 5) ? null : new ColorDrawable(0xffffffff);
        return new RippleDrawable(ColorStateList.valueOf(color), null, mask);
    }

    /** The list-row ripple; {@code whiteBackground} gives the row a window-white fill under it. */
    public static Drawable getSelectorDrawable(boolean whiteBackground) {
        Drawable content = whiteBackground ? new ColorDrawable(getColor(key_windowBackgroundWhite)) : null;
        return new RippleDrawable(ColorStateList.valueOf(getColor(key_listSelector)), content, new ColorDrawable(0xffffffff));
    }

    /** Recolours a ripple built above; {@code selected} is kept for callers and has no other effect. */
    public static void setSelectorDrawableColor(Drawable drawable, int color, boolean selected) {
        if (drawable instanceof RippleDrawable) {
            ((RippleDrawable) drawable).setColor(ColorStateList.valueOf(color));
        }
    }

    // Theme files: "key=#AARRGGBB" lines (or key=decimal ARGB), one per colour that differs from the defaults

    public static final int AUTO_NIGHT_TYPE_NONE = 0;
    public static int selectedAutoNightType = AUTO_NIGHT_TYPE_NONE;

    /** A theme file kept in the app's files dir; its key is its file name. */
    public static class ThemeInfo {
        public String name;
        public String pathToFile;
        public String assetName;

        public String getKey() {
            return name + ".attheme";
        }
    }

    private static HashMap<String, ThemeInfo> themesDict;
    private static ThemeInfo currentTheme;
    private static ThemeInfo currentNightTheme;

    /** The themes in the files dir, and the saved one ("theme") applied; once. */
    private static synchronized HashMap<String, ThemeInfo> themes() {
        if (themesDict == null) {
            themesDict = new HashMap<>();
            File[] files = ApplicationLoader.getFilesDirFixed().listFiles((dir, name) -> name.endsWith(".attheme"));
            for (File file : files != null ? files : new File[0]) {
                ThemeInfo info = new ThemeInfo();
                info.name = file.getName().substring(0, file.getName().length() - 8);
                info.pathToFile = file.getAbsolutePath();
                themesDict.put(info.getKey(), info);
            }
            ThemeInfo saved = themesDict.get(MessagesController.getGlobalMainSettings().getString("theme", ""));
            if (saved != null) {
                applyTheme(saved, false, false);
            }
        }
        return themesDict;
    }

    public static ThemeInfo getActiveTheme() {
        themes();
        return currentTheme;
    }

    public static ThemeInfo getTheme(String key) {
        return themes().get(key);
    }

    /**
     * Keeps a copy of the file as the theme named {@code themeName} (".attheme" optional) and
     * applies it; null when it can't be copied or holds no colour of the app.
     */
    public static ThemeInfo applyThemeFile(File file, String themeName, Object theme, boolean temporary) {
        try {
            String name = themeName.endsWith(".attheme") ? themeName.substring(0, themeName.length() - 8) : themeName;
            File target = new File(ApplicationLoader.getFilesDirFixed(), name + ".attheme");
            if (readColors(file) == null || !file.getCanonicalPath().equals(target.getCanonicalPath()) && !AndroidUtilities.copyFile(file, target)) {
                return null;
            }
            ThemeInfo info = themes().get(name + ".attheme");
            if (info == null) {
                info = new ThemeInfo();
                info.name = name;
                themesDict.put(info.getKey(), info);
            }
            info.pathToFile = target.getAbsolutePath();
            applyTheme(info, true, false);
            return info;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /** The default colours overlaid with the file's; null when it names no colour of the app. */
    private static int[] readColors(File file) throws Exception {
        int[] colors = defaultColors.clone();
        int found = 0;
        for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            int key = eq > 0 ? ThemeColors.getIndex(line.substring(0, eq).trim()) : -1;
            if (key < 0 || key >= colors.length) {
                continue;
            }
            String value = line.substring(eq + 1).trim();
            try {
                colors[key] = value.startsWith("#") ? (int) Long.parseLong(value.substring(1), 16) : Integer.parseInt(value);
                found++;
            } catch (NumberFormatException ignore) {
            }
        }
        return found > 0 ? colors : null;
    }

    /** Makes the theme's colours the app's; new screens and the check icons take them. */
    public static void applyTheme(ThemeInfo info, boolean save, boolean nightTheme) {
        try {
            int[] colors = readColors(new File(info.pathToFile));
            if (colors == null) {
                return;
            }
            System.arraycopy(colors, 0, currentColors, 0, currentColors.length);
            currentTheme = info;
            if (save) {
                MessagesController.getGlobalMainSettings().edit().putString("theme", info.getKey()).apply();
            }
            if (dividerPaint != null) {
                dividerPaint.setColor(getColor(key_divider));
            }
            tintChecks();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public static void setCurrentNightTheme(ThemeInfo info) {
        currentNightTheme = info;
    }

    /** The app has no automatic night switching running, so there is nothing pending to cancel. */
    public static void cancelAutoNightThemeCallbacks() {
    }

    /** A copy of the app asset in the files dir. */
    public static File getAssetFile(String assetName) {
        File file = new File(ApplicationLoader.getFilesDirFixed(), assetName);
        if (!file.exists()) {
            try (java.io.InputStream in = ApplicationLoader.applicationContext.getAssets().open(assetName)) {
                Files.copy(in, file.toPath());
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        return file;
    }

    public static int[] getDefaultColors() {
        return defaultColors;
    }

    // Message status checks: chat bubbles (out, media, sticker) and the chat list

    public static Drawable chat_msgOutCheckDrawable, chat_msgOutCheckSelectedDrawable, chat_msgOutCheckReadDrawable,
            chat_msgOutCheckReadSelectedDrawable, chat_msgOutHalfCheckDrawable, chat_msgOutHalfCheckSelectedDrawable,
            chat_msgMediaCheckDrawable, chat_msgMediaHalfCheckDrawable, chat_msgStickerCheckDrawable, chat_msgStickerHalfCheckDrawable;
    public static Drawable dialogs_checkDrawable, dialogs_checkReadDrawable, dialogs_halfCheckDrawable;
    /** Paint of status icons drawn in code (typing). */
    public static Paint chat_statusPaint;
    /** Texts of voice and music bubbles (title, performer, duration). */
    public static android.text.TextPaint chat_audioTitlePaint, chat_audioPerformerPaint, chat_audioTimePaint;
    /** The unread-voice dot; the darkening of service backgrounds. */
    public static Paint chat_docBackPaint, chat_actionBackgroundGradientDarkenPaint;
    /** The menu button of incoming bubbles; no bubble of the app draws one (options open on a long press). */
    public static Drawable chat_msgInMenuDrawable, chat_msgInMenuSelectedDrawable;
    /** Chat paints by name: the service-message and time-over-media backgrounds. */
    private static final HashMap<String, Paint> chatPaints = new HashMap<>();
    /** Chat drawables by name with their colour keys, tinted again when the theme changes. */
    private static final HashMap<String, Drawable> chatDrawables = new HashMap<>();
    private static final HashMap<String, Integer> chatDrawableKeys = new HashMap<>();

    /** Creates the check icons (once) and tints them with the current colours. */
    public static void createCommonMessageResources() {
        if (chat_msgOutCheckDrawable == null) {
            android.content.res.Resources res = ApplicationLoader.applicationContext.getResources();
            chat_msgOutCheckDrawable = res.getDrawable(R.drawable.msg_check_s, null).mutate();
            chat_msgOutCheckSelectedDrawable = res.getDrawable(R.drawable.msg_check_s, null).mutate();
            chat_msgOutCheckReadDrawable = res.getDrawable(R.drawable.msg_read_s, null).mutate();
            chat_msgOutCheckReadSelectedDrawable = res.getDrawable(R.drawable.msg_read_s, null).mutate();
            chat_msgOutHalfCheckDrawable = res.getDrawable(R.drawable.msg_halfcheck, null).mutate();
            chat_msgOutHalfCheckSelectedDrawable = res.getDrawable(R.drawable.msg_halfcheck, null).mutate();
            chat_msgMediaCheckDrawable = res.getDrawable(R.drawable.msg_check_s, null).mutate();
            chat_msgMediaHalfCheckDrawable = res.getDrawable(R.drawable.msg_halfcheck, null).mutate();
            chat_msgStickerCheckDrawable = res.getDrawable(R.drawable.msg_check_s, null).mutate();
            chat_msgStickerHalfCheckDrawable = res.getDrawable(R.drawable.msg_halfcheck, null).mutate();
            dialogs_checkDrawable = res.getDrawable(R.drawable.msg_check_s, null).mutate();
            dialogs_checkReadDrawable = res.getDrawable(R.drawable.msg_read_s, null).mutate();
            dialogs_halfCheckDrawable = res.getDrawable(R.drawable.msg_halfcheck, null).mutate();
            luxRegisterChatDrawable("drawableMsgOutCheck", chat_msgOutCheckDrawable, key_chat_outSentCheck);
            luxRegisterChatDrawable("drawableMsgOutCheckSelected", chat_msgOutCheckSelectedDrawable, key_chat_outSentCheckSelected);
            luxRegisterChatDrawable("drawableMsgOutCheckRead", chat_msgOutCheckReadDrawable, key_chat_outSentCheckRead);
            luxRegisterChatDrawable("drawableMsgOutCheckReadSelected", chat_msgOutCheckReadSelectedDrawable, key_chat_outSentCheckReadSelected);
            luxRegisterChatDrawable("drawableMsgOutHalfCheck", chat_msgOutHalfCheckDrawable, key_chat_outSentCheckRead);
            luxRegisterChatDrawable("drawableMsgOutHalfCheckSelected", chat_msgOutHalfCheckSelectedDrawable, key_chat_outSentCheckReadSelected);
            luxRegisterChatDrawable("drawableMsgStickerCheck", chat_msgStickerCheckDrawable, key_chat_serviceText);
            luxRegisterChatDrawable("drawableMsgStickerHalfCheck", chat_msgStickerHalfCheckDrawable, key_chat_serviceText);
            chat_statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            chat_audioTitlePaint = new android.text.TextPaint(Paint.ANTI_ALIAS_FLAG);
            chat_audioTitlePaint.setTextSize(AndroidUtilities.dp(16));
            chat_audioTitlePaint.setTypeface(AndroidUtilities.bold());
            chat_audioPerformerPaint = new android.text.TextPaint(Paint.ANTI_ALIAS_FLAG);
            chat_audioPerformerPaint.setTextSize(AndroidUtilities.dp(15));
            chat_audioTimePaint = new android.text.TextPaint(Paint.ANTI_ALIAS_FLAG);
            chat_audioTimePaint.setTextSize(AndroidUtilities.dp(12));
            chat_docBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            chat_actionBackgroundGradientDarkenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            chat_actionBackgroundGradientDarkenPaint.setColor(0x15000000);
            chatPaints.put("paintChatActionBackground", new Paint(Paint.ANTI_ALIAS_FLAG));
            chatPaints.get("paintChatActionBackground").setColor(0x40000000);
            chatPaints.put("paintChatTimeBackground", new Paint(Paint.ANTI_ALIAS_FLAG));
            chatPaints.get("paintChatTimeBackground").setColor(0x66000000);
        }
        tintChecks();
    }

    private static void tintChecks() {
        for (String name : chatDrawables.keySet()) {
            setDrawableColorByKey(chatDrawables.get(name), chatDrawableKeys.get(name));
        }
        setDrawableColorByKey(chat_msgMediaCheckDrawable, key_chat_mediaSentCheck);
        setDrawableColorByKey(chat_msgMediaHalfCheckDrawable, key_chat_mediaSentCheck);
        setDrawableColorByKey(dialogs_checkDrawable, key_chats_sentCheck);
        setDrawableColorByKey(dialogs_checkReadDrawable, key_chats_sentReadCheck);
        setDrawableColorByKey(dialogs_halfCheckDrawable, key_chats_sentReadCheck);
    }

    /** The chat drawable of that name, or null. */
    public static Drawable getThemeDrawable(String name) {
        return chatDrawables.get(name);
    }

    /** The chat paint of that name, or null. */
    public static Paint getThemePaint(String name) {
        return chatPaints.get(name);
    }

    /** The colour with the hue of another colour, its saturation and brightness kept. */
    public static int adaptHue(int color, int hueFrom) {
        float[] hsv = new float[3], from = new float[3];
        Color.colorToHSV(color, hsv);
        Color.colorToHSV(hueFrom, from);
        hsv[0] = from[0];
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** Puts the drawable in place of the chat drawable of that name, tinted with the key from now on. */
    public static void luxRegisterChatDrawable(String name, Drawable drawable, int key) {
        chatDrawables.put(name, drawable);
        chatDrawableKeys.put(name, key);
    }

    public static void setDrawableColorByKey(Drawable drawable, int key) {
        if (drawable != null) {
            drawable.setColorFilter(new android.graphics.PorterDuffColorFilter(getColor(key), android.graphics.PorterDuff.Mode.SRC_IN));
        }
    }
}
