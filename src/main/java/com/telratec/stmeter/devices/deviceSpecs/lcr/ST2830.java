/*
 * LCR spec whose getMaxFrq returns 100000, the lowest value among these.
 */
package com.telratec.stmeter.devices.deviceSpecs.lcr;

public class ST2830 implements DeviceSpecLCR{

	double maxFrq = 100000;

	@Override
	public double getMaxFrq() {
		return maxFrq;
	}

}
