/*
 * The topic list of a forum chat. The chat picker hands it to its delegate when a topic was chosen
 * there; the chats of this app have no topics, so it is only named.
 */
package org.telegram.ui;

public class TopicsFragment {
}
