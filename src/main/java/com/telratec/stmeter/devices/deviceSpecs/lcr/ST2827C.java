/*
 * LCR spec whose getMaxFrq returns 1e6, the same as ST2829C.
 */
package com.telratec.stmeter.devices.deviceSpecs.lcr;

public class ST2827C implements DeviceSpecLCR {

	double maxFrq = 1e6;

	@Override
	public double getMaxFrq() {
		return maxFrq;
	}

}
