/*
 * The live-stream player's engine: it finds the stream's live edge, then asks for its one-second
 * parts in order through BroadcastNetwork, reads each video part's header, measures the bandwidth
 * and hands the media to the listener. A part not ready yet is asked for again a little later; a
 * resync starts again from a new live edge; a rejoin stops the player (the call must be joined
 * anew). Everything runs on the UI thread.
 */
package org.telegram.messenger.broadcast;

import android.os.SystemClock;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;

public final class BroadcastController {

    public static final int PART_MS = 1000;
    private static final int RETRY_MS = 500;

    public interface LiveEdgeCallback {
        void onLiveEdge(long timestampMs);
    }

    public interface PartCallback {
        void onAnswer(PartAnswer answer);
    }

    public interface Cancellable {
        void cancel();
    }

    public interface Listener {
        /** A part's media (the slice after its header, if any) at its time; header is null for audio. */
        void onPart(long timestampMs, BroadcastPartHeader header, byte[] data, int offset, int length);

        /** The part at the time is not there yet, and is asked for again. */
        void onWaiting(long timestampMs);

        /** The stream can't be played without joining the call again; the player has stopped. */
        void onRejoinNeeded();
    }

    public static final class PartRequest {
        public final long timestampMs;
        public final int videoChannel;
        public final int videoQuality;

        PartRequest(long timestampMs, int videoChannel, int videoQuality) {
            this.timestampMs = timestampMs;
            this.videoChannel = videoChannel;
            this.videoQuality = videoQuality;
        }
    }

    public static final class PartAnswer {
        static final int DATA = 0, NOT_READY = 1, REJOIN = 2, RESYNC = 3;

        final int status;
        final byte[] data;
        final int size;
        final long responseTime;

        private PartAnswer(int status, byte[] data, int size, long responseTime) {
            this.status = status;
            this.data = data;
            this.size = size;
            this.responseTime = responseTime;
        }

        static PartAnswer data(byte[] data, int size, long responseTime) {
            return new PartAnswer(DATA, data, size, responseTime);
        }

        static PartAnswer notReady(long responseTime) {
            return new PartAnswer(NOT_READY, null, 0, responseTime);
        }

        static PartAnswer rejoin() {
            return new PartAnswer(REJOIN, null, 0, 0);
        }

        static PartAnswer resync(long responseTime) {
            return new PartAnswer(RESYNC, null, 0, responseTime);
        }
    }

    private final BroadcastNetwork network;
    private final int videoChannel;
    private final Listener listener;
    public final EwmaBandwidthEstimator bandwidth = new EwmaBandwidthEstimator(EwmaBandwidthEstimator.DEFAULT_ESTIMATE_BPS);
    private long nextTimestamp;
    private Cancellable pending;
    private boolean stopped;
    private final Runnable retry = this::requestPart;
    private final Runnable restart = this::start;

    /** A player of the call's stream; videoChannel 0 plays the audio alone. */
    public BroadcastController(int account, TLRPC.InputGroupCall call, int datacenterId, int videoChannel, Listener listener) {
        this.network = new BroadcastNetwork(account, call, datacenterId, true, AndroidUtilities::runOnUIThread, null);
        this.videoChannel = videoChannel;
        this.listener = listener;
    }

    public void start() {
        network.requestLiveEdge(edge -> {
            if (stopped) {
                return;
            }
            nextTimestamp = edge / PART_MS * PART_MS;
            requestPart();
        });
    }

    public void stop() {
        stopped = true;
        AndroidUtilities.cancelRunOnUIThread(retry);
        AndroidUtilities.cancelRunOnUIThread(restart);
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
    }

    private void requestPart() {
        if (stopped) {
            return;
        }
        PartRequest request = new PartRequest(nextTimestamp, videoChannel, videoChannel != 0 ? 1 : 0);
        long sent = SystemClock.elapsedRealtime();
        pending = network.loadPart(request, answer -> {
            pending = null;
            if (!stopped) {
                onAnswer(request, answer, SystemClock.elapsedRealtime() - sent);
            }
        });
    }

    private void onAnswer(PartRequest request, PartAnswer answer, long elapsedMs) {
        if (answer.status == PartAnswer.DATA) {
            bandwidth.sample(elapsedMs, answer.size);
            BroadcastPartHeader header = request.videoChannel != 0 ? BroadcastPartHeader.parse(answer.data, answer.size) : null;
            if (request.videoChannel != 0 && header == null) {
                AndroidUtilities.runOnUIThread(restart, RETRY_MS);
                return;
            }
            listener.onPart(request.timestampMs, header, answer.data, header != null ? header.sliceOffset : 0, header != null ? header.sliceLength : answer.size);
            nextTimestamp = request.timestampMs + PART_MS;
            requestPart();
        } else if (answer.status == PartAnswer.NOT_READY) {
            listener.onWaiting(request.timestampMs);
            AndroidUtilities.runOnUIThread(retry, RETRY_MS);
        } else if (answer.status == PartAnswer.REJOIN) {
            stop();
            listener.onRejoinNeeded();
        } else {
            AndroidUtilities.runOnUIThread(restart, RETRY_MS);
        }
    }
}
