/*
 * Root marker type that DeviceSpecs scans its package for when listing devices.
 */
package com.telratec.stmeter.devices.deviceSpecs;

public interface DeviceSpec {

}
