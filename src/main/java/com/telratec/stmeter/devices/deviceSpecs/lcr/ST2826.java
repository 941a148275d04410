/*
 * LCR spec whose getMaxFrq returns 5e6, the highest value among these.
 */
package com.telratec.stmeter.devices.deviceSpecs.lcr;

public class ST2826 implements DeviceSpecLCR {

	double maxFrq = 5e6;

	@Override
	public double getMaxFrq() {
		return maxFrq;
	}

}
