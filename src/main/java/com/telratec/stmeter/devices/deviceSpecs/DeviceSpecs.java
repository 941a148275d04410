package com.telratec.stmeter.devices.deviceSpecs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;

public class DeviceSpecs {


	/**
	 *
	 * A Map which contains instances of each available device.
	 *
	 */
	public static Map<String, DeviceSpec> deviceSpecMap = new HashMap<>();



	/**
	 * find and instantiate available devices and put them to the deviceSpecMap
	 *
	 */
	private static void init() {

		// get list of devices which have all implemented the DeviceSpec interface
		Reflections reflections = new Reflections("com.telratec.stmeter.devices.deviceSpecs");
		Set<Class<? extends DeviceSpec>> allClasses = reflections.getSubTypesOf(DeviceSpec.class);

		for(Class<? extends DeviceSpec> device : allClasses){

			// instantiate devices
			DeviceSpec spec = null;
			try {
				spec = device.newInstance();
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			// if successful, add instance to the deviceSpecMap
			if(spec!=null){
				deviceSpecMap.put(device.getSimpleName(), spec);
			}

		}

	}

	/**
	 * returns a list which contains all available devices
	 *
	 * @return List of all available devices
	 */
	public static List<String> getAllDevicesList(){

		init();

		List deviceList = new ArrayList(deviceSpecMap.keySet());
		Collections.sort(deviceList);

		return deviceList;

	}
}
