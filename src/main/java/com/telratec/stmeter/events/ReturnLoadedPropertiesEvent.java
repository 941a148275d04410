package com.telratec.stmeter.events;

/**
 * Answer to a LoadPropertiesEvent. requester is the very String object the request carried.
 */
public class ReturnLoadedPropertiesEvent {

	public final String requester;
	public final String key;
	public final String value;

	public ReturnLoadedPropertiesEvent(String requester, String key, String value) {
		this.requester = requester;
		this.key = key;
		this.value = value;
	}
}
