/*
 * Reads incoming call audio as packets that hold one block of 16-bit PCM per SSRC, splits them on
 * one background thread, and keeps one Speaker per SSRC. Each Speaker owns a recognizer stream, a
 * pre-roll buffer, its caption line state and its language ratings. start waits for the model,
 * turns capture on and launches the loop; stop clears running, interrupts the loop and turns
 * capture off. Language verdicts are queued in lidResults and run on the loop thread. Captions and
 * states are posted to the UI thread, and captions are dropped once running is false.
 */
package org.telegram.ui.Dictation;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.voip.NativeInstance;

/**
 * Transcribes every speaker in the call and hands the text back to the call screen: one
 * recognizer stream per SSRC, fed from the incoming call audio at 16 kHz, each crediting its
 * text to the SSRC that produced it.
 *
 * <h3>Switching models</h3>
 *
 * When auto-detection is on, each speaker's language is identified from the speech heard so
 * far. A speaker only moves to another model once the other language has gathered enough
 * speech against the one the stream is in; the current sentence is then replayed into the
 * new stream.
 */
public final class LiveCaptions {

	private static final String TAG = "Dictation";
	public static final int SSRC_SELF = 0;

	public static final int STATE_LOADING = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_FAILED = 2;

	public interface Listener {
		void onCaption(int ssrc, long sentenceId, String text, boolean finished);
		void onState(int state);
		/**
		 * While this returns true, our own audio is not transcribed.
		 */
		boolean isSelfMuted();
	}

	private static final int SAMPLE_RATE = 16_000;
	/**
	 * 16000 samples/s × 2 bytes × 500 ms / 1000 = 16000 bytes, which is half a second of mono
	 * 16-bit audio; LID_MIN_NEW_BYTES reuses it, so identification repeats after each further half
	 * second of collected speech.
	 */
	private static final int PRE_ROLL = SAMPLE_RATE * 2 * 500 / 1000; // audio kept from before the voice starts
	private static final int MAX_SENTENCE = 180;      // characters before a line is cut by force
	private static final int MAX_STREAMS = 4;         // open recognizer streams at once
	private static final int POLL_MS = 60;

	/** RMS amplitude at or above which a chunk counts as speech. */
	private static final float VOICE_RMS = 400f;

	/** Silence after which a settled line is ended. */
	private static final long SENTENCE_AFTER_SILENCE = 1600L;
	/** Silence after which a speaker's stream is closed. */
	private static final long CLOSE_AFTER_SILENCE = 6000L;

	// New speech needed before the whole utterance is identified again.
	private static final int LID_MIN_NEW_BYTES = PRE_ROLL;
	// Past this much speech, language identification stops for the stream.
	private static final int LID_MAX_BYTES = SAMPLE_RATE * 2 * 60;

	// A rival language takes over once its rating reaches rating / RATING_SWITCH_SHARE.
	private static final int RATING_SWITCH_SHARE = 4;
	/**
	 * Both ratings are capped, so an established language can still be overtaken: at the cap of
	 * 30000 ms a rival needs 7500 ms (30000 / 4).
	 */
	private static final int RATING_MAX = 30_000;     // ms of speech
	// Once a speaker has a sure language, less probable verdicts for another one are ignored.
	private static final float PROB_FLOOR = 0.8f;

	private static final String PREF_ENABLED = "asr_live_captions";

	public static boolean isAvailable() {
		return DictationAsr.isUsable();
	}

	public static boolean isEnabled() {
		return isAvailable() && MessagesController.getGlobalMainSettings().getBoolean(PREF_ENABLED, false);
	}

	public static void setEnabled(boolean on) {
		MessagesController.getGlobalMainSettings().edit().putBoolean(PREF_ENABLED, on).apply();
	}

	private final Listener listener;
	/**
	 * Written by start and stop, and read by the loop thread and by the callbacks posted to the UI
	 * thread.
	 */
	private volatile boolean running;
	// Language verdicts, run on the audio thread.
	private final ConcurrentLinkedQueue<Runnable> lidResults = new ConcurrentLinkedQueue<>();

	private Thread thread;
	/**
	 * One counter for line ids across all speakers, so ids from different SSRCs never collide.
	 */
	private long nextId = 1;
	/** Whether language auto-detection is on for this call. */
	private boolean autoDetect;

	public LiveCaptions(Listener listener) {
		this.listener = listener;
	}

	public void start(Context context, int accountId, long dialogId) {
		if (running) {
			return;
		}
		running = true;
		// This route is fixed for the whole call and is the fallback for any speaker without a
		// loaded language model.
		DictationAsr.Route route = DictationAsr.route(DictationLanguages.collect(context, accountId, dialogId));
		autoDetect = DictationAsr.isAutoDetect();
		if (autoDetect) {
			DictationLid.ensureForAsr(context);
		}
		Log.d(TAG, "live captions: " + route + (autoDetect ? ", tinylid" : ""));
		listener.onState(STATE_LOADING);
		if (route == null) {
			listener.onState(STATE_FAILED);
			running = false;
			return;
		}
		DictationAsr.whenReady(route.model, ok -> {
			// stop may have run while the model was loading; in that case nothing starts.
			if (!running) {
				return;
			}
			listener.onState(ok ? STATE_READY : STATE_FAILED);
			if (!ok) {
				// Clearing running on failure lets start be called again.
				running = false;
				return;
			}
			NativeInstance.setIncomingAudioCapture(true);
			thread = new Thread(() -> run(route), "LiveCaptions");
			thread.start();
		});
	}

	public void stop() {
		if (!running) {
			return;
		}
		running = false;
		// thread is only assigned once the model is ready, so it may still be null here; running =
		// false then makes the pending callback return early.
		Thread t = thread;
		if (t != null) {
			t.interrupt();
			thread = null;
		}
		try {
			// Failures while turning capture off are swallowed so stop always finishes.
			NativeInstance.setIncomingAudioCapture(false);
		} catch (Throwable ignore) {

		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The route for the speaker's known language if its model is loaded, the fallback otherwise.
	 */
	private DictationAsr.Route routeOf(Speaker speaker, DictationAsr.Route fallback) {
		DictationAsr.Route r = speaker.lang == null ? null : DictationAsr.routeForCaptions(speaker.lang, fallback);
		return r != null && DictationAsr.isLoaded(r.model) ? r : fallback;
	}

	private void run(DictationAsr.Route route) {
		DictationAsr.pinToFastCores();
		SparseArray<Speaker> speakers = new SparseArray<>();
		// Open streams across all speakers. A speaker who starts talking while all MAX_STREAMS are
		// taken keeps only pre-roll until some stream closes after long silence.
		int streams = 0;
		try {
			while (running) {
				byte[] packet = NativeInstance.readIncomingAudio();
				long now = System.currentTimeMillis();
				if (packet != null) {
					ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
					// [i32 ssrc][i32 samples][s16 pcm]...
					while (in.remaining() >= 8) {
						int ssrc = in.getInt();
						// The header counts samples, and the shift turns that into bytes: 320
						// samples → 640 bytes, or 20 ms at 16 kHz.
						int bytes = in.getInt() << 1;
						int at = in.position();
						// A truncated block ends parsing, and the rest of the packet is dropped.
						if (bytes > in.remaining()) {
							break;
						}
						((Buffer) in).position(at + bytes);
						// Our own audio is skipped while muted.
						if (ssrc == SSRC_SELF && listener.isSelfMuted()) {
							// The position was already moved past the block, so continue goes to
							// the next one.
							continue;
						}
						Speaker speaker = speakers.get(ssrc);
						if (speaker == null) {
							speaker = new Speaker(ssrc);
							speaker.id = nextId++;
							// Our own voice starts in the last detected language.
							if (ssrc == SSRC_SELF && autoDetect) {
								speaker.lang = DictationLid.lastLanguage();
							}
							speakers.put(ssrc, speaker);
						}
						boolean voiced = rms(packet, at, bytes) >= VOICE_RMS;
						if (voiced) {
							speaker.lastVoice = now;
						}
						if (speaker.stream == null) {
							if (voiced && streams < MAX_STREAMS) {
								// On success the line state is reset and opened() bumps the
								// generation. The pre-roll is fed first, so the stream starts up
								// to 500 ms before the voice that triggered it, and the current
								// block follows below.
								speaker.stream = DictationAsr.Stream.open(routeOf(speaker, route), speaker);
								if (speaker.stream != null) {
									streams++;
									speaker.committedLength = 0;
									speaker.from = 0;
									speaker.opened();
									// heard runs before every push so that sentence holds the same
									// audio the stream got and can replay it after a language
									// switch.
									speaker.heard(speaker.preRoll, 0, speaker.preRollSize);
									speaker.stream.push(speaker.preRoll, 0, speaker.preRollSize);
									speaker.preRollSize = 0;
								}
							}
							if (speaker.stream == null) {
								// Audio before a stream opens is kept so the first words are not lost.
								speaker.keepPreRoll(packet, at, bytes);
								continue;
							}
						}
						speaker.heard(packet, at, bytes);
						speaker.stream.push(packet, at, bytes);
						speaker.checkLanguage();
					}
				}
				// Verdicts are drained once per poll, so Speaker state is only changed on this
				// thread.
				Runnable result;
				while ((result = lidResults.poll()) != null) {
					result.run();
				}
				for (int i = 0; i < speakers.size(); i++) {
					Speaker speaker = speakers.valueAt(i);
					long quiet = now - speaker.lastVoice;
					// A speaker who was never voiced has lastVoice 0, but such a speaker also
					// never got a stream.
					if (speaker.stream != null && quiet > CLOSE_AFTER_SILENCE) {
						// Long silence: close the stream to free a slot.
						speaker.stream.close();
						speaker.stream = null;
						streams--;
						speaker.endSentence();
						// Bumping the generation makes any verdict still pending for the closed
						// stream be dropped.
						speaker.opened();
					} else if (speaker.stream != null && quiet > SENTENCE_AFTER_SILENCE && speaker.settled && !speaker.text.isEmpty()) {
						// A pause after settled text ends the line.
						speaker.endSentence();
						// The next line starts after the text just posted.
						speaker.from = speaker.committedLength;
					}
				}
				// An interrupt from stop usually lands here and ends the loop through
				// InterruptedException.
				Thread.sleep(POLL_MS);
			}
		} catch (InterruptedException ignore) {
		} catch (Throwable e) {
			Log.e(TAG, "live captions", e);
		} finally {
			// Every line is ended here; post drops these captions if running is already false.
			for (int i = 0; i < speakers.size(); i++) {
				Speaker speaker = speakers.valueAt(i);
				if (speaker.stream != null) {
					speaker.stream.close();
					speaker.stream = null;
				}
				speaker.endSentence();
			}
		}
	}

	/** Root mean square of the S16 samples in [at, at + bytes). */
	private static float rms(byte[] pcm, int at, int bytes) {
		// An odd trailing byte is ignored: 3 bytes give 1 sample.
		int samples = bytes / 2;
		if (samples == 0) {
			return 0;
		}
		double sum = 0;
		for (int i = 0; i < samples; i++) {
			int j = at + (i << 1);
			// Little-endian: the low byte is masked, the high byte supplies the sign, and the cast
			// gives -32768..32767, so bytes 0x00, 0x80 read as -32768.
			double s = (short) (pcm[j] & 0xff | pcm[j + 1] << 8);
			sum += s * s;
		}
		return (float) Math.sqrt(sum / samples);
	}

	/** One speaker's current line: a stream, the words on it, and when it last heard a voice. */
	private final class Speaker implements DictationAsr.Stream.Listener {
		final int ssrc;
		final byte[] preRoll = new byte[PRE_ROLL];
		int preRollSize;
		DictationAsr.Stream stream;

		/** The id the current line is posted under. */
		long id;
		/** The caption currently shown for this line. */
		String text = "";
		/** Number of text updates received from the stream. */
		int texts;
		/** Where the current line starts in the stream's committed text. */
		int from;
		/** Length of the stream's committed text as last reported. */
		int committedLength;
		/** Whether the last update had no tentative tail. */
		boolean settled;
		long lastVoice;
		/** Bumped whenever a stream opens, so late verdicts can be dropped. */
		int generation;
		/** The language the speaker is believed to speak. */
		String lang;
		/** A competing language seen for the speaker. */
		String rival;
		/** ms of speech counted for lang. */
		int rating;
		/** ms of speech counted for rival. */
		int rivalRating;
		/** A language identification request is in flight. */
		boolean lidBusy;
		/** ms of speech already counted towards the ratings. */
		int lidCounted;

		/** Whether a sure verdict has been accepted for this stream. */
		boolean lidSure;
		/** Index into DictationLid.STEPS for the next request, or -1 when not identifying. */
		int lidStep;

		/** Speech since the stream opened, sent for language identification. */
		final ByteArrayOutputStream speech = new ByteArrayOutputStream();

		/** The current sentence as heard by the stream, replayed into a new one on a switch. */
		final ByteArrayOutputStream sentence = new ByteArrayOutputStream();
		/** Size of speech at the last identification request. */
		int lidLastSize;

		Speaker(int ssrc) {
			this.ssrc = ssrc;
		}

		void opened() {
			generation++;
			// Language identification starts over with each stream.
			speech.reset();
			sentence.reset();
			lidStep = autoDetect ? 0 : -1;
			lidLastSize = 0;
			lidCounted = 0;
			lidSure = false;
		}

		void heard(byte[] pcm, int at, int bytes) {
			// Neither buffer grows when auto-detection is off or after identification has
			// finished.
			if (lidStep < 0 || !DictationLid.isReady()) {
				// Audio is only collected while language identification runs.
				return;
			}
			// The limit is checked before writing, so speech can exceed LID_MAX_BYTES by one
			// block.
			if (speech.size() > LID_MAX_BYTES) {
				// Too much speech: stop identifying for this stream.
				lidStep = -1;
				speech.reset();
				sentence.reset();
				return;
			}
			speech.write(pcm, at, bytes);
			sentence.write(pcm, at, bytes);
		}

		void keepPreRoll(byte[] pcm, int at, int bytes) {
			if (bytes >= PRE_ROLL) {
				// A block that fills the buffer on its own replaces it with its last PRE_ROLL
				// bytes.
				System.arraycopy(pcm, at + bytes - PRE_ROLL, preRoll, 0, PRE_ROLL);
				preRollSize = PRE_ROLL;
				return;
			}
			// The oldest bytes are shifted out. With preRollSize 16000 and 640 new bytes, keep =
			// 15360, the first 640 bytes are dropped and the size stays 16000. With 15000 and 640,
			// all 15000 bytes are kept and the size becomes 15640.
			int keep = Math.min(preRollSize, PRE_ROLL - bytes);
			System.arraycopy(preRoll, preRollSize - keep, preRoll, 0, keep);
			System.arraycopy(pcm, at, preRoll, keep, bytes);
			preRollSize = keep + bytes;
		}

		@Override
		public void onText(String committed, String tail, boolean finished) {
			texts++;
			if (from > committed.length()) {
				// The committed text got shorter: start the line from the beginning.
				from = 0;
			}
			committedLength = committed.length();
			settled = tail.isEmpty();
			String line = committed.substring(from).trim();
			// A line is only cut when there is no tentative tail, so a cut never splits words that
			// may still change.
			if (line.length() > MAX_SENTENCE && tail.isEmpty()) {
				// Cut an overlong line and continue under a new id.
				post(id, line, true);
				id = nextId++;
				from = committed.length();
				sentence.reset();
				line = "";
			}
			line = DictationAsr.concat(line, tail, finished);
			// Only changes are posted, so repeated identical updates cost nothing on the UI
			// thread.
			if (!line.equals(text)) {
				text = line;
				post(id, text, false);
			}
		}

		@Override
		public void onEndOfTurn() {
			endSentence();
			// The stream's committed text starts over after a turn, so offsets into it go back to
			// 0.
			committedLength = 0;
			from = 0;
		}

		void endSentence() {
			if (!text.isEmpty()) {
				post(id, text, true);
				text = "";
			}
			// A new id is taken even when nothing was posted, so the next line never reuses a
			// finished id.
			id = nextId++;
			sentence.reset();
		}

		void checkLanguage() {
			if (lidStep < 0 || lidBusy || stream == null || !DictationLid.isReady()) {
				return;
			}
			int size = speech.size();
			// With the last request at 16000 bytes, the next one waits until speech reaches 32000
			// bytes.
			if (size - lidLastSize < LID_MIN_NEW_BYTES) {
				return;
			}
			lidLastSize = size;
			lidBusy = true;
			// Captured so a verdict for an earlier stream can be told apart from one for the
			// current stream.
			int generation = this.generation;
			// The whole speech since the stream opened is sent each time, together with the step
			// for this round. lidBusy keeps one request in flight, and the result is queued so
			// that it runs on the loop thread.
			DictationLid.predict(speech.toByteArray(), DictationLid.STEPS[lidStep], (scores, speechMs, usedMs) -> lidResults.add(() -> {
				// lidBusy is cleared before the stale check, so even a dropped verdict lets new
				// requests go out.
				lidBusy = false;
				if (generation != this.generation || stream == null || scores == null) {
					// The stream changed or closed before the verdict arrived.
					return;
				}
				// A negative step ends identification, and the buffers are freed.
				lidStep = DictationLid.nextStep(usedMs);
				if (lidStep < 0) {
					speech.reset();
					sentence.reset();
				}
				onLanguage(DictationLid.verdict(scores, DictationLid.minConfidence(usedMs)), usedMs, speechMs);
			}));
		}

		/** On the audio thread. */
		private void onLanguage(DictationLid.Verdict verdict, int usedMs, long speechMs) {
			DictationAsr.Route current = stream.route();
			Log.d(TAG, "live captions " + ssrc + ": tinylid " + usedMs + " ms speech in " + speechMs + " ms: " + verdict + " (" + current + ")");
			if (verdict == null || !verdict.sure) {
				return;
			}
			DictationAsr.Route target = DictationAsr.routeForCaptions(verdict.lang, current);
			if (target == null) {
				// No model can take this language.
				return;
			}
			// Only speech not counted before adds to the ratings.
			int newMs = Math.max(0, usedMs - lidCounted);
			lidCounted = Math.max(lidCounted, usedMs);
			// A verdict that matches the stream's own route confirms it and clears any rival.
			if (target.model == current.model && target.langs.equals(current.langs)) {
				lidSure = true;
				if (!verdict.lang.equals(lang)) {
					rating = 0;
				}
				lang = verdict.lang;
				rating = Math.min(RATING_MAX, rating + newMs);
				rival = null;
				rivalRating = 0;
				return;
			}
			// Once the current language is sure, a rival only gains rating from verdicts with p ≥
			// 0.8.
			if (lidSure && verdict.p < PROB_FLOOR) {
				return;
			}
			if (!verdict.lang.equals(rival)) {
				rival = verdict.lang;
				rivalRating = 0;
			}
			rivalRating = Math.min(RATING_MAX, rivalRating + newMs);
			// With rating 8000 ms, the rival needs at least 2000 ms before a switch.
			if (rivalRating < rating / RATING_SWITCH_SHARE) {
				Log.d(TAG, "live captions " + ssrc + ": staying in " + lang + " (" + rating + " ms), " + rival + " has " + rivalRating + " ms");
				return;
			}
			if (!DictationAsr.isLoaded(target.model)) {
				// Loading is only requested here. The rival keeps its rating, so a later sure
				// verdict can make the switch once the model is loaded.
				AndroidUtilities.runOnUIThread(() -> DictationAsr.whenReady(target.model, ok -> {}));
				return;
			}
			DictationAsr.Stream fresh = DictationAsr.Stream.open(target, this);
			if (fresh == null) {
				return;
			}
			lidSure = true;
			lang = verdict.lang;
			// The new language inherits the rival's rating, so an immediate switch back needs a
			// quarter of it.
			rating = rivalRating;
			rival = null;
			rivalRating = 0;
			// At 16 kHz and 2 bytes per sample there are 32 bytes per ms.
			Log.d(TAG, "live captions " + ssrc + ": replaying " + (sentence.size() / 32) + " ms in " + target);
			// Replace the recognizer and replay the current sentence into it.
			stream.discard();
			stream = fresh;
			committedLength = 0;
			from = 0;
			// The update count is compared before and after the replay. If no text arrived, the
			// old caption belongs to the discarded stream and is blanked.
			int texts = this.texts;
			byte[] replay = sentence.toByteArray();
			fresh.push(replay, 0, replay.length);
			if (this.texts == texts && !text.isEmpty()) {
				// The replay produced no text: clear the old caption.
				text = "";
				post(id, "", false);
			}
		}

		void post(long id, String text, boolean finished) {
			// id and text are captured now, so later changes to the fields don't alter what is
			// posted.
			AndroidUtilities.runOnUIThread(() -> {
				if (running) {
					listener.onCaption(ssrc, id, text, finished);
				}
			});
		}
	}
}
