/*
 * Carries the model field parsed from the instrument's *IDN? reply after connecting.
 */
package com.telratec.stmeter.events;

public class SetFirmwareEvent {

	private final String device;

	public SetFirmwareEvent(String device) {
		this.device = device;
	}

	public String getDevice() {
		return device;
	}
}
