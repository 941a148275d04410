/*
 * Empty implementation of DeviceSpecMilliohm that adds no settings or behavior.
 */
package com.telratec.stmeter.devices.deviceSpecs.milliohm;

public class ST2515 implements DeviceSpecMilliohm{

}
