package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.graph;

/**
 * One point of a hipot measurement: time in s, voltage in V, current in A (resistance in GΩ for IR).
 */
public class MeasVal {

	private final double time;
	private final int voltage;
	private final double current;

	public MeasVal(double time, int voltage, double current) {
		this.time = time;
		this.voltage = voltage;
		this.current = current;
	}

	public double getTime() {
		return time;
	}

	public int getVoltage() {
		return voltage;
	}

	public double getCurrent() {
		return current;
	}
}
