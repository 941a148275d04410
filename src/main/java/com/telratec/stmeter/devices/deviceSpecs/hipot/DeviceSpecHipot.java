/*
 * Groups the hipot specs; as an interface, DeviceSpecs never instantiates it.
 */
package com.telratec.stmeter.devices.deviceSpecs.hipot;

import com.telratec.stmeter.devices.deviceSpecs.DeviceSpec;

public interface DeviceSpecHipot extends DeviceSpec {

}
