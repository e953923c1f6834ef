/*
 * Defines the JSON envelope exchanged over the bridge. Gson maps each public field to the key of
 * the same name. The type constants name the kinds of message. The all-argument constructor fills
 * every field at once, while the empty one leaves the fields unset for Gson to populate.
 */
package com.dratavik.game.model;

import com.google.gson.annotations.SerializedName;

public class BridgeMessage {

	/**
	 *消息类型 request
	 *JS 发来的请求消息
	 */
	public final static String TYPE_REQUEST = "request";

	/**
	 *消息类型 response
	 * 对 request 的回复消息
	 */
	public final static String TYPE_RESPONSE = "response";

	/**
	 * 消息类型 event
	 *native主动发送给js的消息
	 */
	public final static String TYPE_EVENT = "event";

	public final static String TYPE_ERROR = "error";

	@SerializedName("type")
    public String type;

	@SerializedName("action")
	public String action;

	@SerializedName("id")
	public String id;

	@SerializedName("payload")
	public Object payload;

	@SerializedName("meta")
	public BridgeMeta meta;

	/**
	 * Boxed, so a message can have no code at all and leave this null.
	 */
	@SerializedName("code")
	public Integer code;

	@SerializedName("message")
	public String message;

	public BridgeMessage() {

	}

	public BridgeMessage(String type, String action, String id, Object payload, BridgeMeta meta, Integer code, String message) {
		this.type = type;
		this.action = action;
		this.id = id;
		this.payload = payload;
		this.meta = meta;
		this.code = code;
		this.message = message;
	}
}
