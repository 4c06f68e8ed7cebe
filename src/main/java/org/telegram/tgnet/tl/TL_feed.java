/*
 * The server's feed.* types: the ranked "For You" feed of channel posts and its interest categories.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class TL_feed {

    public static class TL_feed_getForYou extends TLMethod<ForYouFeed> {
        public boolean refresh;
        public String query;
        public int limit;
    }

    public static class ForYouFeed extends TLObject {
        public ArrayList<FeedItem> items = new ArrayList<>();
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();
        public long recommendation_id;
    }

    public static abstract class FeedItem extends TLObject {
    }

    public static class TL_feedItemMessage extends FeedItem {
        public TLRPC.Message message;
    }

    public static class TL_feedItemMessageGroup extends FeedItem {
        public ArrayList<TLRPC.Message> messages = new ArrayList<>();
    }

    public static class InterestCategory extends TLObject {
        public int id;
        public String title;
        public String emoji;
        public long emoji_document_id;
    }

    /** The interest categories the feed offers, and the ones the user chose. */
    public static class TL_feed_getInterestCategories extends TLMethod<InterestCategories> {
    }

    public static class InterestCategories extends TLObject {
        public ArrayList<InterestCategory> categories = new ArrayList<>();
        public ArrayList<Integer> selected = new ArrayList<>();
    }

    /** Chooses the user's interest categories; For You then comes from their channels (all when none). */
    public static class TL_feed_setInterestCategories extends TLMethod<TLObject> {
        public ArrayList<Integer> categories = new ArrayList<>();
    }
}
