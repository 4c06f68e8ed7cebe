/*
 * Builds a form with a title field, a multi-line body field and a send button, and posts what the
 * user typed as a local notification from this app. createView wires the button to showPreview.
 * showPreview trims the inputs and fills in whichever one is blank. It then passes three gates in
 * order: the runtime notification permission on Android 13 and later, the app-level notifications
 * switch, and the system notification service. Only when all three pass does it create the channel
 * and post. openNotificationSettings is reached from the dialog shown when notifications are off,
 * and onInsets pads the scroll content for edge-to-edge display.
 */
package org.telegram.ui;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.LuxGramLuxSounds;
import org.telegram.messenger.LuxGramThemeInstaller;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LuxGramGlassKit;

public class LuxGramFakeNotificationsActivity extends BaseFragment {

    /**
     * Channel id used both to register the channel and to build every notification; on Android 8
     * and later posting needs a channel with this id, which showPreview creates before each post.
     */
    private static final String CHANNEL_ID = "luxgram_local_preview";
    /**
     * Used as the permission request code and also as the request code of the PendingIntent built
     * in showPreview.
     */
    private static final int REQUEST_CODE_NOTIFICATIONS = 4815;

    /**
     * Both fields are assigned in createView and read by showPreview, which returns early while
     * either is still null.
     */
    private EditText titleField;
    private EditText bodyField;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LuxGramFakeNotificationsTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the id the action bar reports for the back button set above.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12),
                AndroidUtilities.dp(16), AndroidUtilities.dp(24));
        root.setBackground(LuxGramGlassKit.pageGradient());

        TextView hint = new TextView(context);
        hint.setText(LocaleController.getString(R.string.LuxGramFakeNotificationsHint));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        hint.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        root.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Created before its label but added after it, so on screen the label sits above the
        // field.
        titleField = createField(context, LocaleController.getString(R.string.LuxGramFakeNotificationTitleHint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, true);
        TextView titleLabel = createLabel(context,
                LocaleController.getString(R.string.LuxGramFakeNotificationTitle));
        titleLabel.setPadding(0, AndroidUtilities.dp(18), 0, AndroidUtilities.dp(4));
        root.addView(titleLabel);
        root.addView(titleField, fieldLayout());

        bodyField = createField(context, LocaleController.getString(R.string.LuxGramFakeNotificationBodyHint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE, false);
        // Four minimum lines with top-start gravity make the body behave as a text area, with
        // typing starting in the top corner rather than vertically centered.
        bodyField.setMinLines(4);
        bodyField.setGravity(Gravity.TOP | Gravity.START);
        TextView bodyLabel = createLabel(context,
                LocaleController.getString(R.string.LuxGramFakeNotificationBody));
        bodyLabel.setPadding(0, AndroidUtilities.dp(14), 0, AndroidUtilities.dp(4));
        root.addView(bodyLabel);
        root.addView(bodyField, fieldLayout());

        Button sendButton = new Button(context);
        sendButton.setText(LocaleController.getString(R.string.LuxGramFakeNotificationSend));
        sendButton.setAllCaps(false);
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Text color follows the theme mode: a fixed constant when isGoldMode is true and white
        // otherwise, while the background below takes the accent color.
        sendButton.setTextColor(LuxGramThemeInstallerCompat.isGoldMode() ? 0xFF17120A : 0xFFFFFFFF);

        GradientDrawable button = new GradientDrawable();
        button.setCornerRadius(AndroidUtilities.dp(12));
        button.setColor(LuxGramThemeInstallerCompat.accentColor());
        sendButton.setBackground(button);
        sendButton.setOnClickListener(v -> showPreview());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, AndroidUtilities.dp(12), 0, 0);
        root.addView(sendButton, buttonParams);

        // The form is wrapped in a ScrollView so the body field and the button stay reachable when
        // the keyboard or a small screen cuts the height. fillViewport stretches the form and its
        // gradient background to full height when the content is shorter.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        fragmentView = scrollView;
        return fragmentView;
    }

    /**
     * Builds a themed EditText on a rounded 12dp background filled with the dialog color and
     * bordered by a 1dp divider-colored stroke.
     */
    private EditText createField(Context context, String hint, int inputType, boolean singleLine) {
        EditText field = new EditText(context);
        field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        field.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        field.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(singleLine);
        field.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10),
                AndroidUtilities.dp(12), AndroidUtilities.dp(10));

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(AndroidUtilities.dp(12));
        bg.setColor(getThemedColor(Theme.key_dialogBackground));
        bg.setStroke(AndroidUtilities.dp(1), getThemedColor(Theme.key_divider));
        field.setBackground(bg);
        return field;
    }

    private TextView createLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        label.setTypeface(AndroidUtilities.bold());
        label.setTextColor(LuxGramThemeInstallerCompat.accentColor());
        return label;
    }

    /**
     * Returns new params on every call because each added view keeps the instance it was given;
     * the 5dp bottom margin separates a field from the next label.
     */
    private LinearLayout.LayoutParams fieldLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, AndroidUtilities.dp(5));
        return params;
    }

    private void showPreview() {
        if (getParentActivity() == null || titleField == null || bodyField == null) {
            return;
        }

        // Both inputs are trimmed, so whitespace-only text counts as empty.
        String title = titleField.getText().toString().trim();
        String body = bodyField.getText().toString().trim();
        // Posting stops only when both inputs are empty; otherwise the blank one is filled in. A
        // blank title with body "Hi" posts with the default title label and body "Hi", while title
        // "Hi" with a blank body posts "Hi" as both.
        if (title.isEmpty() && body.isEmpty()) {
            Toast.makeText(getParentActivity(),
                    LocaleController.getString(R.string.LuxGramFakeNotificationTitleRequired),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (title.isEmpty()) {
            title = LocaleController.getString(R.string.LuxGramFakeNotificationTitle);
        }
        if (body.isEmpty()) {
            body = title;
        }

        // On Android 13 and later the POST_NOTIFICATIONS runtime permission is needed. When it is
        // missing, the system prompt is shown and the method returns, so nothing is posted on this
        // tap and the user has to press send again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(getParentActivity(), Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getParentActivity(),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_CODE_NOTIFICATIONS);
            return;
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(getParentActivity());
        // Covers the case where the permission is granted but notifications are switched off for
        // the app. In that case the dialog offers a jump to settings instead of posting a
        // notification that would not appear.
        if (!manager.areNotificationsEnabled()) {
            new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                    .setTitle(LocaleController.getString(R.string.LuxGramFakeNotificationPermTitle))
                    .setMessage(LocaleController.getString(R.string.LuxGramFakeNotificationPermMessage))
                    .setPositiveButton(LocaleController.getString(R.string.LuxGramFakeNotificationOpenSettings),
                            (dialog, which) -> openNotificationSettings())
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .show();
            return;
        }

        Context context = getParentActivity();
        NotificationManager systemManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (systemManager == null) {
            return;
        }

        // A channel's sound is fixed once it exists, so each theme-mode sound has its own channel.
        String sound = LuxGramLuxSounds.channelSound();
        String channelId = sound == null ? CHANNEL_ID : CHANNEL_ID + "_" + Integer.toHexString(sound.hashCode());
        // Channels exist only from Android 8; re-creating a channel with the same id is allowed
        // and does not reset the importance the user chose, so this runs on every send.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    LocaleController.getString(R.string.LuxGramFakeNotificationChannel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(LocaleController.getString(R.string.LuxGramFakeNotificationsHint));
            if (sound != null) {
                channel.setSound(sound.startsWith("/") ? Uri.fromFile(new java.io.File(sound)) : Uri.parse(sound), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
            systemManager.createNotificationChannel(channel);
        }

        // Tapping the notification opens LaunchActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later, and FLAG_UPDATE_CURRENT lets repeated sends
        // reuse one PendingIntent, since the request code and intent never change.
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_NOTIFICATIONS,
                new Intent(context, LaunchActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // BigTextStyle lets the full body expand past the single collapsed line. autoCancel
        // removes the notification when tapped, and VISIBILITY_PRIVATE hides its content on the
        // lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(contentIntent);

        // Non-negative id derived from the current time so each preview is a separate notification
        NotificationManagerCompat.from(context).notify(
                (int) (System.currentTimeMillis() & 0x7fffffff),
                builder.build());
        // Two sends within the same millisecond get the same id above, so the second notification
        // replaces the first.
        Toast.makeText(context, LocaleController.getString(R.string.LuxGramFakeNotificationSent),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens this app's notification settings page. If the system cannot start that screen, the
     * exception is swallowed and the general app details page is opened instead; that second start
     * is not wrapped in a try.
     */
    private void openNotificationSettings() {
        if (getParentActivity() == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getParentActivity().getPackageName());
        try {
            getParentActivity().startActivity(intent);
        } catch (Exception ignored) {
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getParentActivity().getPackageName(), null));
            getParentActivity().startActivity(fallback);
        }
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        super.onInsets(left, top, right, bottom);
        if (!(fragmentView instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) fragmentView;
        // fragmentView is the ScrollView from createView, so it is unwrapped and the padding lands
        // on the form inside it.
        if (group instanceof ScrollView && group.getChildCount() > 0 &&
                group.getChildAt(0) instanceof ViewGroup) {
            group = (ViewGroup) group.getChildAt(0);
        }
        // max keeps the form's own 24dp bottom padding unless the inset needs more. With a 20dp
        // bottom inset the padding becomes 36dp; with no inset it stays 24dp. Only the larger
        // value is kept, so padding added for an inset remains if the inset later shrinks.
        int bottomPad = Math.max(group.getPaddingBottom(), bottom + AndroidUtilities.dp(16));
        group.setPadding(group.getPaddingLeft(), group.getPaddingTop(),
                group.getPaddingRight(), bottomPad);
        // Lets content scroll into the bottom padding instead of being clipped at its edge.
        group.setClipToPadding(false);
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    /**
     * Small wrapper over LuxGramThemeInstaller that this screen reads for button and label colors;
     * isGoldMode is the negation of isLoveMode.
     */
    private static final class LuxGramThemeInstallerCompat {
        static boolean isGoldMode() {
            return !LuxGramThemeInstaller.isLoveMode();
        }

        static int accentColor() {
            return LuxGramThemeInstaller.accentColor();
        }
    }
}
