/*
 * LCR spec whose getMaxFrq returns 500000, the same as ST2829B.
 */
package com.telratec.stmeter.devices.deviceSpecs.lcr;

public class ST2827B implements DeviceSpecLCR {

	double maxFrq = 500000;

	@Override
	public double getMaxFrq() {
		return maxFrq;
	}

}
