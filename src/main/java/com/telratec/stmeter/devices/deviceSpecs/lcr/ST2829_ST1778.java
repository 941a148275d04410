/*
 * LCR spec whose getMaxFrq returns 1e6, listed under its simple name.
 */
package com.telratec.stmeter.devices.deviceSpecs.lcr;

public class ST2829_ST1778 implements DeviceSpecLCR{

	double maxFrq = 1e6;

	@Override
	public double getMaxFrq() {
		return maxFrq;
	}

}
