/*
 * LCR specs differ from each other only in the maximum frequency returned.
 */
package com.telratec.stmeter.devices.deviceSpecs.lcr;

import com.telratec.stmeter.devices.deviceSpecs.DeviceSpec;

public interface DeviceSpecLCR extends DeviceSpec {

	public double getMaxFrq();

}
