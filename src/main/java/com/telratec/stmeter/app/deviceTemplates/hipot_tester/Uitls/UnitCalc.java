/*
 * Turns exponent-notation readings into display strings, optionally rescaled to an engineering
 * prefix, and parses prefixed value strings back to base-unit doubles.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls;

import com.telratec.stmeter.utils.UnitUtils;

import java.text.NumberFormat;
import java.util.Locale;

public class UnitCalc {

	/**
	 * floatVal must carry an exponent, e.g. "1.5e-5", or reading value[1] throws. Outside the first
	 * branch result[1] is the unit as given.
	 */
	public static String[] calcVal(String floatVal, boolean prefixed, String unit) {

		NumberFormat nf4 = NumberFormat.getInstance(Locale.ENGLISH);
		NumberFormat nf5 = NumberFormat.getInstance(Locale.ENGLISH);
		nf4.setMaximumFractionDigits(4);
		nf4.setMinimumFractionDigits(4);
		nf5.setMaximumFractionDigits(5);
		nf5.setMinimumFractionDigits(5);

		String[] value;
		// Splitting on lowercase "e" first, then on "E", puts the mantissa in value[0] and the
		// exponent in value[1].
		value = floatVal.split("e");
		if (value.length < 2) {
			value = floatVal.split("E");
		}

		String[] result = new String[3]; // result[0] = display, result[2] = file
											// result[1] = unit

		if (prefixed && !unit.equals("")) {
			// For "1.5e-5" with a prefix and unit "A", getExp(-5) is 1, so the display is 1.5 × 10
			// = "15.0000", while result[2] keeps the full 1.5 × 10^-5 value.
			result[0] = nf4
					.format(Double.parseDouble(value[0]) * Math.pow(10, getExp(Double.parseDouble(value[1]))));
			result[1] = UnitUtils.getUnit(unit, value[1]);
			result[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
		} else if (unit.equals("")) {
			// Also reached when prefixed is true but the unit is empty. Five fixed decimals turn
			// "2.5e0" into "2.50000", and large values gain English grouping commas.
			result[0] = nf5.format(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
			result[1] = unit;
			result[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
		} else {
			result[0] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
			result[1] = unit;
			result[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
		}

		//Display positive values with a leading space
		if (!result[0].startsWith("-")) {
			result[0] = " " + result[0];
			result[2] = " " + result[2];
		}

		return result;
	}

	/**
	 * Normalizes a numeric string, e.g. "1.50" to "1.5" and "1e3" to "1000.0"; non-numbers throw
	 * NumberFormatException.
	 */
	public static String strToDoubleAndBack(String val){

		return String.valueOf(Double.parseDouble(val));

	}


	// Position of the exponent within its group of three (engineering notation)
	private static double getExp(Double exp) {
		// Covers exponents -15 to 14; any other value, including a fractional one, falls through
		// to 0 and leaves the mantissa unscaled.
		if (exp == -15) {
			return 0.0;
		} else if (exp == -14) {
			return 1.0;
		} else if (exp == -13) {
			return 2.0;
		} else if (exp == -12) {
			return 0.0;
		} else if (exp == -11) {
			return 1.0;
		} else if (exp == -10) {
			return 2.0;
		} else if (exp == -9) {
			return 0.0;
		} else if (exp == -8) {
			return 1.0;
		} else if (exp == -7) {
			return 2.0;
		} else if (exp == -6) {
			return 0.0;
		} else if (exp == -5) {
			return 1.0;
		} else if (exp == -4) {
			return 2.0;
		} else if (exp == -3) {
			return 0.0;
		} else if (exp == -2) {
			return 1.0;
		} else if (exp == -1) {
			return 2.0;
		} else if (exp == 0.0) {
			return 0.0;
		} else if (exp == 1.0) {
			return 1.0;
		} else if (exp == 2.0) {
			return 2.0;
		} else if (exp == 3.0) {
			return 0.0;
		} else if (exp == 4.0) {
			return 1.0;
		} else if (exp == 5.0) {
			return 2.0;
		} else if (exp == 6.0) {
			return 0.0;
		} else if (exp == 7.0) {
			return 1.0;
		} else if (exp == 8.0) {
			return 2.0;
		} else if (exp == 9.0) {
			return 0.0;
		} else if (exp == 10.0) {
			return 1.0;
		} else if (exp == 11.0) {
			return 2.0;
		} else if (exp == 12.0) {
			return 0.0;
		} else if (exp == 13.0) {
			return 1.0;
		} else if (exp == 14.0) {
			return 2.0;
		} 
		return 0.0;
	}

	public static Double doubleStrWithUnitHeaderToDouble(String doubleWithUnitHeader){
		
		// Expects the value and unit separated by one space, e.g. "2.5 mA" gives 0.0025; a missing
		// unit part throws.
		String[] valueAndUnit = doubleWithUnitHeader.split(" ");
		
		double val = Double.parseDouble(valueAndUnit[0]);
		
		// Only the unit's first character is tested, and case matters, so "MΩ" scales by 10^6 and
		// "mA" by 10^-3; any other first character leaves the value unscaled.
		if(valueAndUnit[1].substring(0, 1).equals("p")){
			val*=Math.pow(10.0, -12.0);
		}else if(valueAndUnit[1].substring(0, 1).equals("n")){
			val*=Math.pow(10.0, -9.0);
		}else if(valueAndUnit[1].substring(0, 1).equals("µ")){
			val*=Math.pow(10.0, -6.0);
		}else if(valueAndUnit[1].substring(0, 1).equals("m")){
			val*=Math.pow(10.0, -3.0);
		}else if(valueAndUnit[1].substring(0, 1).equals("k")){
			val*=Math.pow(10.0,  3.0);
		}else if(valueAndUnit[1].substring(0, 1).equals("M")){
			val*=Math.pow(10.0,  6.0);
		}
		
		return val;
	}

}
