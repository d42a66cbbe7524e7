/*
 * Holds one record that Gson fills from the JSON keys type, payload and hostname, exposed through
 * getters only.
 */
package me.ew.rdns.lib.rdm;

import com.google.gson.annotations.SerializedName;

public class RdmRecord {

	public enum TYPE {
		A(1),
		CNAME(2),
		NS(3),
		RPL(4),
		FB(5),
		PCT(6);
		
		private final int value;
		
		private TYPE(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Gson matches this enum by constant name, so JSON must carry "CNAME" rather than 2.
	 */
	@SerializedName("type")
	private TYPE type;
	
	@SerializedName("payload")
	private String payload;
	
	@SerializedName("hostname")
	private String hostname;

	public TYPE getType() {
		return type;
	}

	public String getPayload() {
		return payload;
	}

	public String getHostname() {
		return hostname;
	}
}
