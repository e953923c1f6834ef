/*
 * Carries message metadata, and every constructor sets source to "native". Only the three-argument
 * constructor takes a caller-given timestamp; the others stamp the current epoch milliseconds.
 */
package com.dratavik.game.model;

import com.google.gson.annotations.SerializedName;

public class BridgeMeta {
	@SerializedName("timestamp")
	public long timestamp;

	@SerializedName("source")
	public String source;

	@SerializedName("replyTo")
	public String replyTo;

	public BridgeMeta() {
		this.timestamp = System.currentTimeMillis();
		this.source = "native";
	}

	public BridgeMeta(String replyTo) {
		this.replyTo = replyTo;
		this.timestamp = System.currentTimeMillis();
		this.source = "native";
	}

	public BridgeMeta(String replyTo, long timestamp) {
		this.replyTo = replyTo;
		this.timestamp = timestamp;
		this.source = "native";
	}
}
