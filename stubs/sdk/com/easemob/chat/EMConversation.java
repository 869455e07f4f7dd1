/*
 * Stand-in for the Easemob chat SDK's EMConversation (the SDK can't be had here): the messages
 * exchanged with one other user, kept on the phone.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String username;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String username) {
		this.username = username;
	}

	/**
	 * The other user's chat name.
	 */
	public String getUserName() {
		return username;
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	void addMessage(EMMessage message) {
		messages.add(message);
	}
}
