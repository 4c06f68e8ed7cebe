/*
 * Keeps the text a dictation UI shows, built from three layers joined in order: committed text
 * from closed sessions, sessionDone holding finalized segments of the open session, and partial,
 * the latest hypothesis. Recognizer callbacks (onPartial, onSegment, onFinal, endSession) carry a
 * session id and are ignored unless it matches the open session, so late events from an old
 * session can't change the text. Each incoming hypothesis is passed through dedupAgainst, first
 * against committed and then against sessionDone, to strip words the recognizer repeats. Closing a
 * session moves sessionDone plus partial into committed, and beginSession must come before any
 * update is accepted.
 */
package org.telegram.ui.Dictation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The live text model of dictation: committed text, the session's finalized segments,
 * and the in-progress hypothesis, merged with overlap removal.
 */
public class DictationTranscript {

    /**
     * Sink for diagnostic messages; when none is set, log() drops them.
     */
    public interface Log {
        void d(String message);
    }

    /**
     * Text from closed sessions; only closeSession appends to it, and restartSession or
     * discardSession never touch it.
     */
    private final StringBuilder committed = new StringBuilder();
    private String sessionDone = "";
    /**
     * Latest hypothesis of the open session; applyPartial stores it after stripping repeats of
     * committed and sessionDone.
     */
    private String partial = "";
    /** Whether the current partial arrived with leading whitespace. */
    private boolean partialLead;
    /**
     * Id of the latest begun session; -1 before the first beginSession, and it keeps its value
     * after the session closes so stale events can be reported against it.
     */
    private int session = -1;
    private boolean sessionOpen;

    private Log log;

    public void setLog(Log log) {
        this.log = log;
    }

    private void log(String message) {
        if (log != null) {
            log.d(message);
        }
    }

    public void beginSession(int session) {
        if (sessionOpen) {
            // Defensive: begin while still open means the old session ended without a hook.
            closeSession("superseded");
        }
        this.session = session;
        sessionOpen = true;
        sessionDone = "";
        partial = "";
        partialLead = false;
        log("session " + session + " begin");
    }

    public int currentSession() {
        return session;
    }

    public boolean isOpen(int session) {
        return sessionOpen && session == this.session;
    }

    /**
     * Update the in-progress hypothesis.
     *
     * @return true when the text actually changed
     */
    public boolean onPartial(int session, String text) {
        // Events whose id doesn't match the open session are dropped and reported as unchanged.
        if (!isOpen(session)) {
            log("session " + session + " STALE partial ignored (current " + this.session + ", open " + sessionOpen + "): " + clip(text));
            return false;
        }
        if (text == null) {
            return false;
        }
        // The visible text is compared before and after, so callers redraw only on a real change;
        // a partial whose words are all already present leaves it equal.
        String before = text();
        // Leading whitespace is read before trimming: a partial that has it after one that lacked
        // it is treated by applyPartial as a new phrase.
        boolean lead = !text.isEmpty() && Character.isWhitespace(text.charAt(0));
        applyPartial(text.trim(), lead);
        return !before.equals(text());
    }

    /**
     * Commit the final text for the session and close it. The final is reconciled with
     * the accumulated session text before it is committed.
     *
     * @return true when the text actually changed
     */
    public boolean onFinal(int session, String text) {
        if (!isOpen(session)) {
            log("session " + session + " STALE final ignored (current " + this.session + ", open " + sessionOpen + "): " + clip(text));
            return false;
        }
        String before = text();
        String finalText = text == null ? "" : text.trim();
        if (!finalText.isEmpty()) {
            List<String> finalWords = words(finalText);
            List<String> doneWords = words(sessionDone);
            // Only the first three words at most are compared: with sessionDone "send the report
            // tomorrow" and a final "Send the report by tomorrow", the normalized heads match, so
            // the final's wording replaces the whole session text instead of being appended to it.
            if (!doneWords.isEmpty() && startsWithWords(finalWords, doneWords, Math.min(3, doneWords.size()))) {
                // The final starts like the accumulated session text: it replaces that text.
                sessionDone = "";
                partial = finalText;
            } else {
                // Otherwise merge it like a partial, with the usual overlap removal.
                applyPartial(finalText);
            }
        }
        // Closing commits whatever is left even when the final was empty or null, so the last
        // partial still reaches committed.
        closeSession("final");
        return !before.equals(text());
    }

    /** A VAD-finalized segment: keep it, but the phrase continues. */
    public boolean onSegment(int session, String text) {
        if (!isOpen(session)) {
            log("session " + session + " STALE segment ignored: " + clip(text));
            return false;
        }
        String before = text();
        if (text != null && !text.trim().isEmpty()) {
            applyPartial(text.trim());
        }
        // The segment's text joins sessionDone and partial is cleared, so the next partial is
        // deduplicated against it rather than replacing it.
        sessionDone = join(sessionDone, partial);
        partial = "";
        partialLead = false;
        return !before.equals(text());
    }

    public void endSession(int session, String reason) {
        if (!isOpen(session)) {
            log("session " + session + " end(" + reason + ") for a closed session ignored");
            return;
        }
        // Unlike discardSession, this commits sessionDone and partial into committed.
        closeSession(reason);
    }

    /** Language switch restart for the same dictation: discard provisional text, keep committed. */
    public void restartSession(int session) {
        if (!isOpen(session)) {
            return;
        }
        log("session " + session + " restarted (language switch): dropped " + clip(join(sessionDone, partial)));
        // The session stays open under the same id, so the restarted recognizer's events keep
        // being accepted while the earlier provisional text is lost.
        sessionDone = "";
        partial = "";
        partialLead = false;
    }

    public void discardSession(int session) {
        if (!isOpen(session)) {
            return;
        }
        log("session " + session + " discarded: " + clip(join(sessionDone, partial)));
        sessionDone = "";
        partial = "";
        partialLead = false;
        // Closing here bypasses closeSession, so nothing reaches committed.
        sessionOpen = false;
    }

    /**
     * Clears the session state before committing, so the session is closed even when the tail is
     * empty; the tail is deduplicated against committed, which drops a repeat of text already
     * committed earlier.
     */
    private void closeSession(String reason) {
        String tail = join(sessionDone, partial);
        sessionDone = "";
        partial = "";
        partialLead = false;
        sessionOpen = false;
        if (tail.isEmpty()) {
            log("session " + session + " close(" + reason + ") empty");
            return;
        }
        String appended = dedupAgainst(committed.toString(), tail);
        if (!appended.isEmpty()) {
            String joined = join(committed.toString(), appended);
            committed.setLength(0);
            committed.append(joined);
        }
        log("session " + session + " close(" + reason + ") +\"" + clip(appended) + "\" → " + committed.length() + " chars");
    }

    private void applyPartial(String hyp) {
        applyPartial(hyp, partialLead);
    }

    private void applyPartial(String hyp, boolean lead) {
        // Overlap with the committed text is removed first.
        String merged = dedupAgainst(committed.toString(), hyp);
        // When the hypothesis only repeats committed text, partial is left as it was.
        if (merged.isEmpty()) {
            return;
        }
        if (!sessionDone.isEmpty()) {
            List<String> mergedWords = words(merged);
            List<String> doneWords = words(sessionDone);
            // Here every word of sessionDone must match, unlike the three-word check in onFinal.
            if (startsWithWords(mergedWords, doneWords, doneWords.size())) {
                // The hypothesis repeats the whole session-done text at its head: keep only the rest.
                merged = dropWords(merged, doneWords.size());
                // A hypothesis that was nothing but sessionDone clears partial instead of keeping
                // the old one.
                if (merged.isEmpty()) {
                    partial = "";
                    return;
                }
            } else {
                // Dedup against session-done so its words aren't appended twice.
                merged = dedupAgainst(sessionDone, merged);
                if (merged.isEmpty()) {
                    return;
                }
            }
        }
        // && binds tighter than ||, so the reset happens when the new hypothesis brings leading
        // whitespace the previous one lacked, or when isNewPhrase finds the words diverged.
        if (!partial.isEmpty() && (lead && !partialLead || isNewPhrase(partial, merged))) {
            // New phrase: keep the previous partial as session-done text and start over.
            log("session " + session + " phrase reset: kept \"" + clip(partial) + "\", new \"" + clip(merged) + "\"");
            sessionDone = join(sessionDone, partial);
            // Deduplicating again against the enlarged sessionDone can leave nothing, in which
            // case partial becomes empty.
            merged = dedupAgainst(sessionDone, merged);
        }
        partial = merged;
        partialLead = lead;
    }

    /**
     * Does {@code next} start a new phrase rather than revise {@code previous}?
     * A one-word previous is replaced by a next of three or more words that shares
     * nothing with it. Otherwise the first (up to four) words are aligned with an offset
     * of one; if at least half of them match, it is not a new phrase.
     */
    static boolean isNewPhrase(String previous, String next) {
        List<String> prev = words(previous);
        List<String> cur = words(next);
        if (prev.isEmpty() || cur.isEmpty()) {
            return false;
        }
        // Example: previous "one" and next "see you later" is three words, none equal to "one",
        // "see" isn't similar and the first letters differ, so it is a new phrase; "once upon a
        // time" is not, as it starts with the same letter.
        if (prev.size() == 1) {
            String first = prev.get(0);
            return cur.size() >= 3 && !cur.contains(first) && !similar(first, cur.get(0))
                    && first.charAt(0) != cur.get(0).charAt(0);
        }
        // Each of the first probe words of previous may match the word at the same index in next
        // or one place either side, which absorbs one inserted or dropped word.
        int probe = Math.min(4, Math.min(prev.size(), cur.size()));
        int matches = 0;
        for (int i = 0; i < probe; i++) {
            String word = prev.get(i);
            for (int j = Math.max(0, i - 1); j <= Math.min(cur.size() - 1, i + 1); j++) {
                if (word.equals(cur.get(j)) || similar(word, cur.get(j))) {
                    matches++;
                    break;
                }
            }
        }
        // The threshold is half the probe rounded up, at least one: probe 4 or 3 needs 2 matches,
        // 2 or 1 needs 1. Example: "send it now please" against "send it later please" matches
        // send, it and please, 3 of 4, so it is a revision.
        if (matches >= Math.max(1, (probe + 1) / 2)) {
            return false;
        }
        // A shorter next that is a prefix of previous is not a new phrase.
        return cur.size() >= prev.size() || !startsWithWords(prev, cur, cur.size());
    }

    /** Two words of at least 3 letters sharing the first 3 letters, with lengths within 4. */
    private static boolean similar(String a, String b) {
        // Callers pass normalized lowercase words, so the case-sensitive regionMatches still
        // compares without case. Example: "report" and "reports" are similar; "rep" and
        // "reporting" are not, as their lengths differ by 6.
        return a.length() >= 3 && b.length() >= 3
                && a.regionMatches(0, b, 0, Math.min(3, Math.min(a.length(), b.length())))
                && Math.abs(a.length() - b.length()) <= 4;
    }

    /**
     * The part of {@code incoming} that should be appended after {@code existing}.
     * Tried in order:
     *
     * <ol>
     *   <li>The incoming text repeats all of the existing text (2+ words) at its head:
     *       only the rest is appended.</li>
     *   <li>The incoming text (3+ words) is the end of the existing text: nothing to add.</li>
     *   <li>The longest overlap (3 to 16 words) between the tail of the existing text and
     *       the head of the incoming text is dropped.</li>
     * </ol>
     *
     * Anything else is returned whole.
     */
    static String dedupAgainst(String existing, String incoming) {
        if (existing.isEmpty() || incoming.isEmpty()) {
            return incoming;
        }
        List<String> e = words(existing);
        List<String> i = words(incoming);
        if (i.isEmpty()) {
            return incoming;
        }
        // With a single existing word rule 1 doesn't apply, so a hypothesis that merely starts
        // with that word keeps it.
        if (e.size() >= 2 && startsWithWords(i, e, e.size())) {
            return dropWords(incoming, e.size());
        }
        // Rule 2 needs at least three incoming words and no more than the existing text holds, so
        // a one- or two-word echo is never discarded by it.
        if (i.size() >= 3 && i.size() <= e.size() && endsWithWords(e, i)) {
            return "";
        }
        // Longest overlap between the tail of the text and the head of the hypothesis.
        int maxTail = Math.min(16, Math.min(i.size(), e.size()));
        for (int t = maxTail; t >= 3; t--) {
            boolean equal = true;
            for (int k = 0; k < t; k++) {
                if (!e.get(e.size() - t + k).equals(i.get(k))) {
                    equal = false;
                    break;
                }
            }
            if (equal) {
                // dropWords keeps the incoming text's own casing and punctuation for the rest.
                return dropWords(incoming, t);
            }
        }
        return incoming;
    }

    public String text() {
        // join trims and may recase the first word of each part, so this isn't a plain
        // concatenation of the three fields.
        return join(join(committed.toString(), sessionDone), partial);
    }

    /** Length of the text before the in-progress hypothesis. */
    public int stableLength() {
        String head = join(committed.toString(), sessionDone);
        // With a partial after a non-empty head, the stable part ends after the single space join
        // inserts. Example: head "Hello there" (11 chars) and partial "friend" give 12, the index
        // where "friend" starts.
        return partial.isEmpty() || head.isEmpty() ? head.length() : Math.min(head.length() + 1, text().length());
    }

    public boolean sessionEmpty() {
        return sessionDone.isEmpty() && partial.isEmpty();
    }

    public String committedText() {
        return committed.toString();
    }

    /**
     * Joins two pieces with one space after trimming both; a null or empty piece yields the other
     * one, trimmed.
     */
    static String join(String a, String b) {
        a = a == null ? "" : a.trim();
        b = b == null ? "" : b.trim();
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        char last = a.charAt(a.length() - 1);
        boolean sentenceEnd = last == '.' || last == '?' || last == '!' || last == '…';
        int first = Character.codePointAt(b, 0);
        // Example: "It works." joined with "fine" gives "It works. Fine".
        if (sentenceEnd) {
            // A finished sentence gets a fresh capital.
            if (Character.isLowerCase(first)) {
                b = new StringBuilder(new String(Character.toChars(Character.toUpperCase(first)))).append(b.substring(Character.charCount(first))).toString();
            }
        } else if (Character.isUpperCase(first)) {
            // A capitalized function word in the middle of a sentence is lowercased.
            int wordEnd = 0;
            // The leading run of letters and apostrophes forms the word, so "It's" is looked up as
            // "it's".
            while (wordEnd < b.length() && Character.isLetter(b.charAt(wordEnd))
                    || wordEnd < b.length() && b.charAt(wordEnd) == '\'') {
                wordEnd++;
            }
            String word = b.substring(0, wordEnd).toLowerCase(Locale.ROOT);
            if (b.substring(Character.charCount(first), wordEnd)
                    .equals(b.substring(Character.charCount(first), wordEnd).toLowerCase(Locale.ROOT))
                    && FUNCTION_WORDS.contains(word)) {
                b = new StringBuilder(new String(Character.toChars(Character.toLowerCase(first)))).append(b.substring(Character.charCount(first))).toString();
            }
        }
        return a + " " + b;
    }

    // Words whose capital in the middle of a sentence is lowercased.
    private static final HashSet<String> FUNCTION_WORDS = new HashSet<>(Arrays.asList(
            "a", "an", "and", "the", "but", "so", "or", "to", "of", "in", "on", "at", "for", "with",
            "it", "it's", "that", "this", "these", "those", "then", "than", "also", "because", "which",
            "who", "if", "when", "while", "just", "like", "is", "are", "was", "were", "be", "been",
            "we", "you", "they", "he", "she", "my", "our", "your", "their", "his", "her", "not", "as",
            "what", "how", "why", "where", "there", "here", "now", "do", "does", "did", "have", "has",
            "had", "will", "would", "can", "could", "should", "maybe", "really", "very", "too",
            "и", "а", "но", "что", "как", "это", "в", "во", "на", "с", "со", "к", "по", "за", "из",
            "у", "о", "об", "от", "до", "для", "что-то", "где", "почему", "зачем", "сейчас", "не",
            "ни", "же", "ли", "бы", "то", "так", "там", "тут", "вот", "ну", "или", "если", "когда",
            "потому", "чтобы", "мы", "вы", "он", "она", "они", "оно", "ты", "я", "мой", "моя", "мне",
            "меня", "его", "её", "их", "был", "была", "было", "были", "будет", "уже", "ещё", "еще",
            "тоже", "очень", "просто", "наверное", "может"));

    /** Split to words for matching, stripping punctuation and case. */
    static List<String> words(String input) {
        // Tokens that norm empties are dropped, so a lone dash or ellipsis never counts as a word.
        // Example: "Hi, there — OK!" gives [hi, there, ok].
        ArrayList<String> out = new ArrayList<>();
        if (input == null) {
            return out;
        }
        for (String raw : input.trim().split("\\s+")) {
            String word = norm(raw);
            if (!word.isEmpty()) {
                out.add(word);
            }
        }
        return out;
    }

    private static String norm(String word) {
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < word.length(); c++) {
            char ch = word.charAt(c);
            // Apostrophes are kept so "it's" stays distinct from "its".
            if (Character.isLetterOrDigit(ch) || ch == '\'') {
                sb.append(Character.toLowerCase(ch));
            }
        }
        return sb.toString();
    }

    private static boolean startsWithWords(List<String> a, List<String> b, int count) {
        // A count of zero, or more than either list holds, reports no match.
        if (count <= 0 || a.size() < count || b.size() < count) {
            return false;
        }
        for (int k = 0; k < count; k++) {
            if (!a.get(k).equals(b.get(k))) {
                return false;
            }
        }
        return true;
    }

    /** Whether {@code suffix} occupies the END of {@code words}. */
    private static boolean endsWithWords(List<String> words, List<String> suffix) {
        if (suffix.size() > words.size()) {
            return false;
        }
        int offset = words.size() - suffix.size();
        for (int k = 0; k < suffix.size(); k++) {
            if (!words.get(offset + k).equals(suffix.get(k))) {
                return false;
            }
        }
        return true;
    }

    /** Drop the first {@code count} words (punctuation-stripped matching), keeping the original string's rest. */
    private static String dropWords(String str, int count) {
        // Punctuation-only tokens met before count words are skipped with them without counting;
        // the rest is rejoined with single spaces. Example: dropping 2 from "to , the store"
        // leaves "store".
        String[] parts = str.trim().split("\\s+");
        int seen = 0;
        int i = 0;
        while (i < parts.length && seen < count) {
            if (!norm(parts[i]).isEmpty()) {
                seen++;
            }
            i++;
        }
        StringBuilder sb = new StringBuilder();
        for (; i < parts.length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    static String clip(String text) {
        if (text == null) {
            return "null";
        }
        // Reports only the length, so log lines never carry dictated text.
        return "<" + text.length() + " chars>";
    }
}
