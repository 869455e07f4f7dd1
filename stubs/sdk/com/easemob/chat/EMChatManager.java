/*
 * Stand-in for the Easemob chat SDK's EMChatManager (the SDK and its chat service can't be had
 * here). There is no chat server: login only records the user, and a sent message is kept on the
 * phone in the conversation with its receiver.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.util.Hashtable;

public class EMChatManager {
	private static EMChatManager instance;
	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private String currentUser;

	public static synchronized EMChatManager getInstance() {
		if (instance == null) {
			instance = new EMChatManager();
		}
		return instance;
	}

	public void login(String username, String password, EMCallBack callback) {
		currentUser = username;
		// The password is ignored and onSuccess runs at once on the caller's thread; the SDK logs
		// in asynchronously and can call onError.
		callback.onSuccess();
	}

	public String getCurrentUser() {
		return currentUser;
	}

	/**
	 * The conversation with that user, made empty on first use.
	 */
	public synchronized EMConversation getConversation(String username) {
		EMConversation conversation = conversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation(username);
			conversations.put(username, conversation);
		}
		return conversation;
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		return conversations;
	}

	public void sendMessage(EMMessage message, EMCallBack callback) {
		getConversation(message.getTo()).addMessage(message);
		callback.onSuccess();
	}
}
