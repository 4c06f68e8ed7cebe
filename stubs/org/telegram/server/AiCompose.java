/*
 * Stand-in for the messenger server's AI compose method (messages.composeMessageWithAI), which
 * can't be had here. It rewrites the text it is sent by plain rules: proofreading (spacing,
 * capitals, a few common typos, end punctuation), a tone (formal spells contractions out and
 * greets politely, friendly contracts and greets casually), a word-by-word translation from a
 * small dictionary, and emoji after words it knows. The same dictionary answers the translate
 * request (messages.translateText).
 */
package org.telegram.server;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_aicompose;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AiCompose {

    private static final String[][] TYPOS = {{"teh", "the"}, {"dont", "don't"}, {"im", "I'm"}, {"cant", "can't"}, {"wont", "won't"}, {"i", "I"}, {"recieve", "receive"}};
    private static final String[][] CONTRACTIONS = {{"do not", "don't"}, {"cannot", "can't"}, {"I am", "I'm"}, {"it is", "it's"}, {"will not", "won't"}, {"you are", "you're"}};
    private static final String[][] FORMAL_WORDS = {{"hi", "Hello"}, {"hey", "Hello"}, {"thanks", "thank you"}, {"yeah", "yes"}};
    private static final String[][] FRIENDLY_WORDS = {{"hello", "Hey"}, {"thank you", "thanks"}};
    private static final Map<String, String[][]> DICTIONARIES = new LinkedHashMap<>();
    private static final String[][] EMOJI = {{"love", "❤️"}, {"happy", "😊"}, {"coffee", "☕"}, {"party", "🎉"}, {"thanks", "🙏"},
            {"sun", "☀️"}, {"cat", "🐱"}, {"pizza", "🍕"}, {"morning", "🌅"}, {"birthday", "🎂"}, {"tomorrow", "📅"}, {"friend", "🤝"}};

    static {
        DICTIONARIES.put("de", new String[][]{{"hello", "hallo"}, {"good", "gut"}, {"morning", "Morgen"}, {"thanks", "danke"}, {"friend", "Freund"},
                {"see", "sehen"}, {"you", "dich"}, {"tomorrow", "morgen"}, {"yes", "ja"}, {"no", "nein"}, {"love", "Liebe"}, {"coffee", "Kaffee"}, {"the", "der"}});
        DICTIONARIES.put("es", new String[][]{{"hello", "hola"}, {"good", "bueno"}, {"morning", "mañana"}, {"thanks", "gracias"}, {"friend", "amigo"},
                {"see", "ver"}, {"you", "te"}, {"tomorrow", "mañana"}, {"yes", "sí"}, {"no", "no"}, {"love", "amor"}, {"coffee", "café"}, {"the", "el"}});
    }

    private AiCompose() {
    }

    static TLObject compose(TLRPC.TL_messages_composeMessageWithAI req) {
        String text = req.text == null || req.text.text == null ? "" : req.text.text.trim();
        String tone = req.tone instanceof TL_aicompose.inputAiComposeToneDefault ? ((TL_aicompose.inputAiComposeToneDefault) req.tone).tone : null;
        if (text.isEmpty()) {
            return fail("MESSAGE_EMPTY");
        }
        if (req.translate_to_lang != null && !DICTIONARIES.containsKey(req.translate_to_lang)) {
            return fail("TO_LANG_INVALID");
        }
        if (tone != null && !tone.equals("formal") && !tone.equals("friendly")) {
            return fail("TONE_INVALID");
        }
        if (req.proofread) {
            text = text.replaceAll("\\s+", " ");
            text = replaceWords(text, TYPOS);
            text = capitalizeSentences(text);
            if (!text.matches(".*[.!?…]$")) {
                text += ".";
            }
        }
        if ("formal".equals(tone)) {
            text = replaceWords(text, FORMAL_WORDS);
            for (String[] pair : CONTRACTIONS) {
                text = replaceWords(text, new String[][]{{pair[1], pair[0]}});
            }
            text = capitalizeSentences(text.replace('!', '.'));
        } else if ("friendly".equals(tone)) {
            text = replaceWords(text, FRIENDLY_WORDS);
            text = replaceWords(text, CONTRACTIONS);
            text = text.replaceAll("[.]$", "") + (text.endsWith("!") ? "" : "!");
        }
        if (req.translate_to_lang != null) {
            text = replaceWords(text, DICTIONARIES.get(req.translate_to_lang));
        }
        if (req.emojify) {
            for (String[] pair : EMOJI) {
                text = text.replaceAll("(?i)\\b(" + Pattern.quote(pair[0]) + ")\\b", "$1 " + Matcher.quoteReplacement(pair[1]));
            }
        }
        TLRPC.TL_messages_composedMessageWithAI result = new TLRPC.TL_messages_composedMessageWithAI();
        result.result_text = new TLRPC.TL_textWithEntities();
        result.result_text.text = text;
        return result;
    }

    /** Each text word by word into to_lang (one of the dictionaries' languages). */
    static TLObject translate(TLRPC.TL_messages_translateText req) {
        if (req.to_lang == null || !DICTIONARIES.containsKey(req.to_lang)) {
            return fail("TO_LANG_INVALID");
        }
        TLRPC.TL_messages_translateResult result = new TLRPC.TL_messages_translateResult();
        for (TLRPC.TL_textWithEntities text : req.text) {
            TLRPC.TL_textWithEntities translated = new TLRPC.TL_textWithEntities();
            translated.text = replaceWords(text.text == null ? "" : text.text, DICTIONARIES.get(req.to_lang));
            result.result.add(translated);
        }
        return result;
    }

    private static TLRPC.TL_error fail(String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = 400;
        error.text = text;
        return error;
    }

    /** Whole words (any case) replaced; a capital first letter stays capital. */
    private static String replaceWords(String text, String[][] pairs) {
        for (String[] pair : pairs) {
            Matcher m = Pattern.compile("(?i)\\b" + Pattern.quote(pair[0]) + "\\b").matcher(text);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                String to = pair[1];
                if (Character.isUpperCase(m.group().charAt(0)) && !to.isEmpty()) {
                    to = Character.toUpperCase(to.charAt(0)) + to.substring(1);
                }
                m.appendReplacement(out, Matcher.quoteReplacement(to));
            }
            m.appendTail(out);
            text = out.toString();
        }
        return text;
    }

    private static String capitalizeSentences(String text) {
        Matcher m = Pattern.compile("(^|[.!?]\\s+)(\\p{Ll})").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + m.group(2).toUpperCase()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
