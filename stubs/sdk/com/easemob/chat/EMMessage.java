/*
 * Stand-in for the Easemob chat SDK's EMMessage (the SDK can't be had here): one chat message with
 * its type, direction, sender, receiver and body.
 */
package com.easemob.chat;

public class EMMessage {
	public enum Type {
		TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public Direct direct;
	private final Type type;
	private String from;
	private String to;
	private MessageBody body;

	private EMMessage(Type type) {
		this.type = type;
	}

	/**
	 * A message the current user sends.
	 */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.direct = Direct.SEND;
		message.from = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	public Type getType() {
		return type;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public void setReceipt(String username) {
		to = username;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	/**
	 * No message made here carries attributes, so this is always the default.
	 */
	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		// The SDK returns a value stored earlier with setAttribute; this stub has no setter and
		// ignores name.
		return defaultValue;
	}
}
