/*
 * Empty hipot spec, listed by DeviceSpecs under its simple class name.
 */
package com.telratec.stmeter.devices.deviceSpecs.hipot;

public class ST9201 implements DeviceSpecHipot{

}
