/*
 * LCR spec whose getMaxFrq returns 300000, the same as ST2827A.
 */
package com.telratec.stmeter.devices.deviceSpecs.lcr;

public class ST2829A implements DeviceSpecLCR {

	double maxFrq = 300000;

	@Override
	public double getMaxFrq() {
		return maxFrq;
	}

}
