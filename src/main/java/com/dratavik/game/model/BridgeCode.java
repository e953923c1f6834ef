package com.dratavik.game.model;

/**
 * Each constant pairs a numeric code with a default message; codes run from 0 downward.
 */
public enum BridgeCode {
	SUCCESS(0, "success"),
	INVALID_ACTION(-1, "No handler for action"),
	UNKNOWN(-2, "unknown error"),
	;

	public final int code;

	public final String message;

	BridgeCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * Only INVALID_ACTION appends a non-empty subMessage, for example "No handler for action:
	 * login". Every other constant, or a null or empty subMessage, returns the plain message.
	 */
	public String toMessage(String subMessage) {
		if (this == INVALID_ACTION && subMessage != null && !subMessage.isEmpty()) {
			return message + ": " + subMessage;
		} else {
			return message;
		}
	}
}
