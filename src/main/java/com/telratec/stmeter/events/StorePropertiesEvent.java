/*
 * Key and value that MainPresenter.storeProperty puts into the settings and writes to disk.
 */
package com.telratec.stmeter.events;

public class StorePropertiesEvent {

	public final String key;
	public final String value;

	public StorePropertiesEvent(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
