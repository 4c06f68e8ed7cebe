/*
 * Detects the spoken language of 16-bit PCM audio with a native model kept in a file in the app's
 * files directory. The ensure methods decide whether to load the file, fetch it, or both:
 * downloads run on one thread and loads on another. Loading, prediction and freeing all run on the
 * single detector thread, so the native handle in model is never freed during a prediction. The
 * volatile flags downloading, loading and updating tell awaitLoad when a model may still arrive,
 * and loadLock is notified whenever one of them clears. Before each prediction, speechOnly drops
 * the quiet frames, and verdict and minConfidence turn the scores into a decision.
 */
package org.telegram.ui.Dictation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;

/**
 * The spoken language detector behind dictation. One pass over a clip gives a distribution over the model's
 * languages plus "other" and "nospeech".
 *
 * The model ships as a separate blob, downloaded on its own under the tag "tinylid".
 *
 * It runs natively on a thread of its own.
 */
public final class DictationLid {

	private static final String TAG = "Dictation";
	private static final String FILE_NAME = "tinylid.bin";

	/**
	 * Lower bound for the expected download size while the model is missing.
	 */
	private static final long MODEL_BYTES = 4_400_000L;

	/**
	 * How often the server is checked for a newer model.
	 */
	private static final long UPDATE_CHECK_PERIOD = 60 * 60 * 1000L;
	/**
	 * Single thread, so load, predict, measureSpeech and delete run in submission order; each task
	 * first runs pinToFastCores on this thread.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		return new Thread(() -> {
			DictationAsr.pinToFastCores();
			r.run();
		}, "DictationLid");
	});
	private static final ExecutorService downloader = Executors.newSingleThreadExecutor();

	public static final float SWITCH_CONFIRMED = 0.8f;

	/**
	 * The clip lengths at which a prediction is worth running.
	 */
	public static final int[] STEPS = {1000, 2000, 5000, 10000, 20000};

	private static volatile long model;
	private static volatile boolean downloading;
	private static volatile boolean updating;
	private static volatile String[] languages;
	private static volatile boolean loading;
	/**
	 * Not volatile; it is read and set from the calling thread in preload, and from the downloader
	 * thread once a download finishes.
	 */
	private static boolean loadStarted;
	private static final Object loadLock = new Object();

	public interface Result {
		void done(float[] scores, long elapsed, int frames);
	}

	/**
	 * The verdict on one prediction.
	 */
	public static final class Verdict {
		public final String lang;
		public final float p;
		/**
		 * The top class is a language, not "other" or "nospeech", with at least the requested confidence.
		 */
		public final boolean sure;

		Verdict(String lang, float p, boolean sure) {
			this.lang = lang;
			this.p = p;
			this.sure = sure;
		}

		@Override
		public String toString() {
			return lang + String.format(Locale.US, " %.2f", p) + (sure ? " sure" : "");
		}
	}

	private DictationLid() {
	}

	private static File file(Context ctx) {
		return new File(ctx.getFilesDir(), FILE_NAME);
	}

	/**
	 * Loads or fetches the model when recording detects the language automatically; a fixed language skips this.
	 */
	public static void ensureForAsr(Context ctx) {
		if (DictationAsr.isAutoDetect()) {
			ensure(ctx);
		}
	}

	/**
	 * For the file route: loads a model already on the device and pulls one otherwise.
	 */
	public static void ensureForFile(Context ctx) {
		ensure(ctx);
	}

	private static void ensure(Context ctx) {
		ctx = ctx.getApplicationContext();
		final File file = file(ctx);
		final SharedPreferences prefs = MessagesController.getGlobalMainSettings();
		// Stale once the last successful check is over an hour old; with no stored check the
		// stored time reads as 0, so it counts as stale.
		final boolean stale = System.currentTimeMillis() - prefs.getLong("tinylid_checked", 0) > UPDATE_CHECK_PERIOD;
		if (file.exists()) {
			preload(ctx);
		}
		// A missing file that cannot be fetched automatically ends here. A file already on disk
		// still goes on to the update check.
		if (!file.exists() && !DictationModels.canAutoDownload()) {
			return;
		}
		final boolean newer = DictationModels.hasUpdate(DictationModels.find(DictationModels.cachedList(), "tinylid"), file);
		if (!file.exists() || stale || newer) {
			// replace is true only when the server lists a newer model and the device is online,
			// so awaitLoad then waits for the update instead of using the model already loaded.
			download(ctx, newer && ApplicationLoader.isNetworkOnline());
		}
	}

	/**
	 * Reads the model into memory on the detector's thread, once, if the file is on the device.
	 */
	public static void preload(Context ctx) {
		// preload runs at most once until delete clears loadStarted; later model swaps come
		// through download's own load task.
		if (loadStarted) {
			return;
		}
		final File file = file(ctx.getApplicationContext());
		if (!file.exists()) {
			return;
		}
		loadStarted = true;
		loading = true;
		executor.execute(() -> load(file));
	}

	private static void load(File file) {
		final long t0 = SystemClock.elapsedRealtime();
		try (InputStream in = new FileInputStream(file)) {
			// The whole file goes into one array. The cast assumes the file is under 2 GB, and a
			// short read leaves the rest of the buffer zeroed.
			final int size = (int) file.length();
			final byte[] buf = new byte[size];
			for (int pos = 0; pos < size; ) {
				final int n = in.read(buf, pos, size - pos);
				if (n <= 0) {
					break;
				}
				pos += n;
			}
			final long handle = nativeLoad(buf);
			// A rejected blob leaves the previous model and languages in place.
			if (handle == 0) {
				Log.e(TAG, "tinylid: model rejected (" + file.length() + " bytes)");
				return;
			}
			final long old = model;
			// languages is published before model, so any thread that sees a nonzero model also
			// sees the matching class list.
			languages = nativeLanguages(handle);
			model = handle;
			if (old != 0) {
				// The old handle is freed only after the swap. This runs on the detector thread,
				// so no prediction can still be using it.
				nativeFree(old);
			}
			Log.d(TAG, "tinylid: loaded " + languages.length + " classes in " + (SystemClock.elapsedRealtime() - t0) + " ms");
		} catch (Throwable e) {
			Log.e(TAG, "tinylid: load failed", e);
		} finally {
			loading = false;
			loaded();
		}
	}

	private static void loaded() {
		synchronized (loadLock) {
			loadLock.notifyAll();
		}
	}

	/**
	 * Waits up to {@code timeoutMs} while the model is being read in, or while a newer model is being fetched.
	 * Returns whether a model is in memory.
	 */
	public static boolean awaitLoad(long timeoutMs) {
		final long deadline = SystemClock.elapsedRealtime() + timeoutMs;
		synchronized (loadLock) {
			// It waits only while something could still change the answer: no model yet, or an
			// update pending, and a download or load in progress. With a model loaded and no
			// update, it returns at once. A 500 ms timeout makes it return after at most about 500
			// ms, and an interrupt ends the wait early.
			while ((model == 0 || updating) && (downloading || loading)) {
				final long left = deadline - SystemClock.elapsedRealtime();
				if (left <= 0) {
					break;
				}
				try {
					loadLock.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			return model != 0;
		}
	}

	/**
	 * Fetches the model in the background and loads it when a new file arrives. {@code replace} marks an update
	 * of a model already on hand.
	 */
	private static void download(Context ctx, boolean replace) {
		if (downloading) {
			return;
		}
		downloading = true;
		// updating stays true until the new model is loaded, or until the download turns out to
		// bring no new file.
		updating = replace;
		final File file = file(ctx);
		if (!file.exists()) {
			// The progress total shown is the server's listed size or 4.4 MB, whichever is larger.
			DictationAsr.missingStart(FILE_NAME, Math.max(DictationModels.size("tinylid"), MODEL_BYTES));
		}
		downloader.execute(() -> {
			final SharedPreferences prefs = MessagesController.getGlobalMainSettings();
			boolean keepUpdating = true;
			boolean queued = false;
			final long[] lastUi = {0};
			try {
				final TLRPC.TL_transcriptionModel entry = DictationModels.find(DictationModels.fresh(), "tinylid");
				if (entry == null && !file.exists()) {
					Log.d(TAG, "tinylid: not on the server");
				}
				if (DictationModels.hasUpdate(entry, file)) {
					Log.d(TAG, "tinylid: a newer model on the server, updating");
				}
				final int status = DictationModels.download(entry, file, true, (done, total) -> {
					DictationAsr.missingProgress(FILE_NAME, done, total);
					final long now = SystemClock.elapsedRealtime();
					// Progress is recorded on every chunk, but the UI is told at most once per 100
					// ms. lastUi is an array so the lambda can update it.
					if (now - lastUi[0] > 100) {
						lastUi[0] = now;
						DictationAsr.notifyChanged();
					}
				});
				// Any non-negative status counts as a completed check and restarts the hourly
				// period. Only a positive status means a new file was written and needs loading.
				if (status >= 0) {
					prefs.edit().putLong("tinylid_checked", System.currentTimeMillis()).apply();
				}
				if (status > 0) {
					// Setting loading before queueing keeps awaitLoad waiting across the gap
					// between this task ending and the load finishing.
					loadStarted = true;
					loading = true;
					// From here the load task owns the updating flag.
					queued = true;
					executor.execute(() -> {
						load(file);
						updating = false;
						loaded();
					});
				} else {
					keepUpdating = false;
				}
			} catch (Throwable e) {
				// A failure after the load is queued leaves updating for the load task to clear.
				if (!queued) {
					keepUpdating = false;
				}
				Log.d(TAG, "tinylid: download failed: " + e);
			} finally {
				if (!keepUpdating) {
					updating = false;
				}
				downloading = false;
				// Wakes awaitLoad so it can recheck now that downloading is false.
				loaded();
				DictationAsr.missingEnd(FILE_NAME);
			}
		});
	}

	/**
	 * Drops the model file and its stored state, and frees the loaded model.
	 */
	static void delete(Context ctx) {
		final File file = file(ctx.getApplicationContext());
		file.delete();
		DictationModels.forget(file);
		MessagesController.getGlobalMainSettings().edit()
				 .remove("tinylid_etag").remove("tinylid_checked").remove("tinylid_lang").apply();
		// Lets a later preload read a newly fetched file.
		loadStarted = false;
		// The handle is freed on the detector thread, so this waits for any queued prediction to
		// finish before the model goes away.
		executor.execute(() -> {
			final long h = model;
			model = 0;
			if (h != 0) nativeFree(h);
		});
	}

	public static boolean isReady() {
		return model != 0;
	}

	public static String[] languages() {
		return languages;
	}

	/**
	 * Runs the detector on {@code pcm}. The callback fires on the UI thread and is skipped entirely when no model
	 * is loaded.
	 */
	public static void predict(byte[] pcm, int minSpeechFrames, Result callback) {
		predict(pcm, minSpeechFrames, null, callback);
	}

	/**
	 * As above, but the scores are restricted to {@code inputLanguage} when it is set.
	 */
	public static void predict(byte[] pcm, int minSpeechFrames, String inputLanguage, Result callback) {
		// With no model the callback is never called, so callers must not rely on it to continue.
		if (model == 0) {
			return;
		}

		executor.execute(() -> {
			// model is read again here because a delete queued earlier may have cleared it.
			final long h = model;
			if (h == 0) {
				return;
			}
			final long t0 = SystemClock.elapsedRealtime();
			final byte[] speech = speechOnly(pcm);
			// The frame count reported is the kept byte length divided by 32, not the 960-byte
			// frames that speechOnly works in.
			final int frames = speech.length / 32;
			if (frames < minSpeechFrames) {
				// Too little speech still calls the callback, with null scores and zero elapsed
				// time, so the caller can see the frame count.
				AndroidUtilities.runOnUIThread(() -> callback.done(null, 0, frames));
				return;
			}
			final float[] scores = new float[languages.length];
			final boolean ok = nativePredict(h, speech, 0, speech.length, false, scores);
			if (ok && inputLanguage != null && !inputLanguage.isEmpty()) {
				nativeRestrict(h, scores, inputLanguage);
			}
			final long precompute = SystemClock.elapsedRealtime() - t0;
			// precompute covers silence trimming, inference and restriction, measured on the
			// detector thread.
			AndroidUtilities.runOnUIThread(() -> callback.done(ok ? scores : null, precompute, frames));
		});
	}

	/**
	 * Runs the detector and waits for the result. Returns null when there is no model, the clip has too little
	 * speech, or the prediction fails; otherwise the distribution over the model's languages.
	 */
	public static float[] predictNow(byte[] pcm, int minSpeechFrames, int[] frames) {
		// It blocks the caller until every task queued before it on the detector thread has run.
		if (model == 0) {
			return null;
		}
		final Future<float[]> f = executor.submit(() -> {
			final byte[] speech = speechOnly(pcm);
			// frames is an out-parameter that is filled even when null is returned. Future.get
			// makes the write visible to the caller.
			frames[0] = speech.length / 32;
			final long h = model;
			if (frames[0] < minSpeechFrames || h == 0) {
				return null;
			}
			final float[] scores = new float[languages.length];
			return nativePredict(h, speech, 0, speech.length, false, scores) ? scores : null;
		});
		try {
			return f.get();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The index of the first step past {@code ms}, or -1 when none remains.
	 */
	public static int nextStep(int ms) {
		// For example, 1500 gives index 1 (2000 ms), 0 gives 0, and 20000 or more gives -1.
		for (int i = 0; i < STEPS.length; i++) {
			if (STEPS[i] > ms) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads a verdict off a distribution: the top class, and whether it is a language held with at least
	 * {@code minConfidence}.
	 */
	public static Verdict verdict(float[] scores, float minConfidence) {
		final String[] langs = languages;
		// Scores from a model that has since been replaced by one with a different class count
		// yield null instead of a wrong label.
		if (scores == null || langs == null || langs.length != scores.length) {
			return null;
		}
		int best = 0;
		for (int i = 1; i < scores.length; i++) {
			// The comparison is strict, so on a tie the lower index wins.
			if (scores[i] > scores[best]) {
				best = i;
			}
		}
		final String lang = langs[best];
		// For example, scores {0.1, 0.7, 0.2} pick index 1. With minConfidence 0.75 that class is
		// returned but not marked sure, and "other" or "nospeech" are never marked sure.
		final boolean whole = !"other".equals(lang) && !"nospeech".equals(lang);
		final float p = scores[best];
		return new Verdict(lang, p, whole && p >= minConfidence);
	}

	/**
	 * The last saved detected language, or null.
	 */
	public static String lastLanguage() {
		return MessagesController.getGlobalMainSettings().getString("tinylid_lang", null);
	}

	public static void forgetLanguage() {
		MessagesController.getGlobalMainSettings().edit().remove("tinylid_lang").apply();
	}

	public static void saveLanguage(String lang) {
		// A write is skipped when the value is unchanged or null.
		if (lang != null && !lang.equals(lastLanguage())) {
			MessagesController.getGlobalMainSettings().edit().putString("tinylid_lang", lang).apply();
		}
	}

	/**
	 * Measures the speech in {@code pcm} on the detector's thread, the same way the detector does, and reports it
	 * on the UI thread.
	 */
	public static void measureSpeech(byte[] pcm, Utilities.Callback<Integer> callback) {
		executor.execute(() -> {
			final int frames = speechOnly(pcm).length / 32;
			AndroidUtilities.runOnUIThread(() -> callback.run(frames));
		});
	}

	// The bar above the quietest tenth, and its floor.
	private static final float ENERGY_MARGIN_DB = 12;
	private static final float ENERGY_FLOOR_DB = -55;

	// Frames kept on each side of a loud one.
	private static final int ENERGY_REACH_FRAMES = 7;
	private static final int FRAME_BYTES = 960;
	private static final int FRAME_SAMPLES = FRAME_BYTES / 2;

	/**
	 * Keeps only the frames louder than the quiet floor, together with their neighbours; the rest is dropped as
	 * silence.
	 */
	static byte[] speechOnly(byte[] pcm) {
		final int frames = pcm.length / FRAME_BYTES;
		if (frames == 0) {
			return new byte[0];
		}
		final float[] db = new float[frames];
		for (int f = 0; f < frames; f++) {
			double sq = 0;
			for (int i = f * FRAME_BYTES; i < (f + 1) * FRAME_BYTES; i += 2) {
				// Each sample is a little-endian signed 16-bit value scaled to [-1, 1).
				final float s = (short) (pcm[i] & 0xff | pcm[i + 1] << 8) / 32768.0f;
				sq += s * s;
			}
			// The 1e-12 keeps digital silence at -120 dB instead of negative infinity.
			db[f] = (float) (10 * Math.log10(sq / FRAME_SAMPLES + 1e-12));
		}
		final float[] sorted = db.clone();
		Arrays.sort(sorted);
		// The bar is the 10th-percentile frame plus 12 dB, but never below -55 dB. With 25 frames
		// the percentile index is 2. A quiet tenth at -70 dB gives -58, so the floor -55 applies;
		// at -50 dB it gives -38.
		final float bar = Math.max(sorted[(int) (frames * 0.10f)] + ENERGY_MARGIN_DB, ENERGY_FLOOR_DB);
		final boolean[] keep = new boolean[frames];
		for (int f = 0; f < frames; f++) {
			if (db[f] <= bar) {
				continue;
			}
			// Each frame above the bar keeps up to 7 frames on either side, clamped at the clip's
			// edges.
			for (int g = Math.max(0, f - ENERGY_REACH_FRAMES); g <= Math.min(frames - 1, f + ENERGY_REACH_FRAMES); g++) {
				keep[g] = true;
			}
		}
		int n = 0;
		for (boolean k : keep) {
			if (k) n++;
		}
		// Trailing bytes that do not fill a whole frame are always dropped.
		final byte[] out = new byte[n * FRAME_BYTES];
		for (int f = 0, o = 0; f < frames; f++) {
			if (keep[f]) {
				System.arraycopy(pcm, f * FRAME_BYTES, out, o, FRAME_BYTES);
				o += FRAME_BYTES;
			}
		}
		return out;
	}

	/**
	 * The least confidence a verdict needs for a given amount of speech; below a second no verdict can be sure.
	 */
	public static float minConfidence(int speechMs) {
		// 2.0 is above any probability, so a verdict on under a second of speech is never sure.
		// For example, 3000 ms needs 0.75.
		if (speechMs < 1000) return 2.0f;
		if (speechMs < 2000) return 0.85f;
		if (speechMs < 5000) return 0.75f;
		if (speechMs < 10000) return 0.60f;
		return 0.50f;
	}

	private static long nativeLoad(byte[] data) { return TinyLid.load(data); }

	private static void nativeFree(long ptr) { TinyLid.free(ptr); }

	private static boolean nativePredict(long ptr, byte[] pcm, int offset, int length, boolean meanPool, float[] scores) { return TinyLid.predict(ptr, pcm, offset, length, meanPool, scores); }

	private static boolean nativeRestrict(long ptr, float[] scores, String lang) { return TinyLid.restrict(ptr, scores, lang); }

	private static String[] nativeLanguages(long ptr) { return TinyLid.languages(ptr); }
}
