/*
 * Marker subtype of DeviceSpec that declares no members of its own.
 */
package com.telratec.stmeter.devices.deviceSpecs.milliohm;

import com.telratec.stmeter.devices.deviceSpecs.DeviceSpec;

public interface DeviceSpecMilliohm extends DeviceSpec {

}
