/*
 * Requests a setting by key; MainPresenter replies only when the key exists, echoing the requester
 * back.
 */
package com.telratec.stmeter.events;

public class LoadPropertiesEvent {

	public final String key;
	public final String requester;

	public LoadPropertiesEvent(String key, String requester) {
		this.key = key;
		this.requester = requester;
	}
}
