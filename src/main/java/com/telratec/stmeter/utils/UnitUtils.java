package com.telratec.stmeter.utils;

public class UnitUtils {

	private static final String[] PREFIXES = {"f", "p", "n", "\u00b5", "m", "", "k", "M", "G", "T"};

	/**
	 * Engineering prefix for a value with the given exponent, in groups of three (e.g. "-08" gives "n" + unit).
	 */
	public static String getUnit(String unit, String exponent) {
		int exp = (int) Double.parseDouble(exponent.trim());
		if (exp < -15 || exp > 14)
			return unit;
		return PREFIXES[Math.floorDiv(exp, 3) + 5] + unit;
	}
}
