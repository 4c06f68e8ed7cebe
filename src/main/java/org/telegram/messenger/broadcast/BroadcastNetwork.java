/*
 * Fetches live-stream timing and media parts of a group call through the account's
 * ConnectionsManager, always sending to the datacenter given at construction, and hands every
 * result back through the supplied executor instead of the network callback. requestLiveEdge takes
 * the stream position from server time or, for unified streams, from the first stream channel, and
 * also forwards the channel list to the optional listener. loadPart sends one upload.getFile
 * request per part and turns the reply into a PartAnswer through mapAnswer, which holds the error
 * policy.
 */
package org.telegram.messenger.broadcast;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;

public final class BroadcastNetwork {
    /**
     * These are the getFile byte limits: 131072 for audio-only parts and 524288 when a video
     * channel is requested.
     */
    private static final int AUDIO_PART_LIMIT = 128 * 1024;
    private static final int VIDEO_PART_LIMIT = 512 * 1024;

    private final int currentAccount;
    private final TLRPC.InputGroupCall inputCall;
    private final int datacenterId;
    private final boolean isUnified;
    private final Executor executor;
    private final StreamChannelsListener channelsListener;

    public interface StreamChannelsListener {
        void onStreamChannels(ArrayList<TL_phone.TL_groupCallStreamChannel> channels);
    }

    public BroadcastNetwork(int account, TLRPC.InputGroupCall call, int datacenterId, boolean unified,
                            Executor executor, StreamChannelsListener channelsListener) {
        this.currentAccount = account;
        this.inputCall = call;
        this.datacenterId = datacenterId;
        this.isUnified = unified;
        this.executor = executor;
        this.channelsListener = channelsListener;
    }

    /**
     * The instance is looked up on each call rather than cached, so every request goes through the
     * one registered for currentAccount.
     */
    private ConnectionsManager connections() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public void requestLiveEdge(BroadcastController.LiveEdgeCallback consumer) {
        if (!isUnified) {
            // The live edge is simply the current server time.
            long now = connections().getCurrentTimeMillis();
            // now is read before dispatch, so the edge is the time of the call, not of execution.
            executor.execute(() -> consumer.onLiveEdge(now));
            return;
        }
        TL_phone.getGroupCallStreamChannels request = new TL_phone.getGroupCallStreamChannels();
        request.call = inputCall;
        connections().sendRequest(request, (response, error, responseTime) -> {
            ArrayList<TL_phone.TL_groupCallStreamChannel> channels = null;
            long liveEdgeMs = 0;
            if (response instanceof TL_phone.groupCallStreamChannels) {
                channels = ((TL_phone.groupCallStreamChannels) response).channels;
                // Only the first channel is consulted; an empty list, a non-positive timestamp, an
                // error or any other response type leaves the edge at 0.
                if (!channels.isEmpty() && channels.get(0).last_timestamp_ms > 0) {
                    // One second is added to the channel's last timestamp, e.g. 5000 becomes 6000.
                    liveEdgeMs = channels.get(0).last_timestamp_ms + 1000;
                }
            }
            final ArrayList<TL_phone.TL_groupCallStreamChannel> finalChannels = channels;
            final long finalLiveEdge = liveEdgeMs;
            // The listener runs before the consumer in the same task, so channel data is delivered
            // before the edge.
            executor.execute(() -> {
                if (finalChannels != null && channelsListener != null) {
                    channelsListener.onStreamChannels(finalChannels);
                }
                consumer.onLiveEdge(finalLiveEdge);
            });
        }, 2, 2, datacenterId);
    }

    public BroadcastController.Cancellable loadPart(BroadcastController.PartRequest request, BroadcastController.PartCallback consumer) {
        TLRPC.TL_upload_getFile getFile = new TLRPC.TL_upload_getFile();
        TLRPC.TL_inputGroupCallStream input = new TLRPC.TL_inputGroupCallStream();
        input.call = inputCall;
        input.time_ms = request.timestampMs;
        input.scale = 0;
        // Bit 1 of flags goes with the video channel and quality fields; a channel of 0 leaves
        // them unset and the smaller audio limit is used.
        if (request.videoChannel != 0) {
            input.flags |= 1;
            input.video_channel = request.videoChannel;
            input.video_quality = request.videoQuality;
        }
        getFile.location = input;
        // Each part is one request from offset 0, so nothing beyond the limit is fetched.
        getFile.offset = 0;
        getFile.limit = request.videoChannel != 0 ? VIDEO_PART_LIMIT : AUDIO_PART_LIMIT;

        int requestId = connections().sendRequest(getFile, (response, error, responseTime) -> {
            final BroadcastController.PartAnswer answer = mapAnswer(response, error, responseTime);
            executor.execute(() -> consumer.onAnswer(answer));
        }, 2, 2, datacenterId);
        return () -> connections().cancelRequest(requestId, true);
    }

    static BroadcastController.PartAnswer mapAnswer(Object response, TLRPC.TL_error error, long responseTime) {
        // A file reply is copied into a new array sized to the buffer's limit; a missing buffer
        // still counts as data, with an empty array.
        if (response instanceof TLRPC.TL_upload_file) {
            TLRPC.TL_upload_file file = (TLRPC.TL_upload_file) response;
            byte[] data = new byte[file.bytes != null ? file.bytes.limit() : 0];
            if (data.length > 0) {
                file.bytes.position(0);
                file.bytes.readBytes(data, false);
            }
            return BroadcastController.PartAnswer.data(data, data.length, responseTime);
        }
        if (response instanceof TLRPC.TL_upload_fileCdnRedirect) {
            // A CDN redirect is treated as "not ready".
            return BroadcastController.PartAnswer.notReady(responseTime);
        }
        // A null error or null text becomes an empty string, which falls through to resync.
        String errorString = (error != null && error.text != null) ? error.text : "";
        // The prefix match catches every FLOOD_WAIT variant, such as FLOOD_WAIT_5.
        if (errorString.startsWith("FLOOD_WAIT") || "TIME_TOO_BIG".equals(errorString)) {
            return BroadcastController.PartAnswer.notReady(responseTime);
        } else if ("GROUPCALL_JOIN_MISSING".equals(errorString)) {
            return BroadcastController.PartAnswer.rejoin();
        } else {
            // Any other error: resynchronize.
            return BroadcastController.PartAnswer.resync(responseTime);
        }
    }
}
