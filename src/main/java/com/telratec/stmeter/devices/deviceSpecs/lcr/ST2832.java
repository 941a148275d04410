/*
 * LCR spec whose getMaxFrq returns 200000, fixed in its field initializer.
 */
package com.telratec.stmeter.devices.deviceSpecs.lcr;

public class ST2832 implements DeviceSpecLCR{

	double maxFrq = 200000;

	@Override
	public double getMaxFrq() {
		return maxFrq;
	}
}
