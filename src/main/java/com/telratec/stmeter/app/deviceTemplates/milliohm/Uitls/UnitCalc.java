package com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls;

import com.telratec.stmeter.utils.UnitUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class UnitCalc {
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // valueOf uses the decimal string form, so round(2.345, 2) gives 2.35 with HALF_UP.
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Function to calculate right value with unit
     * @param floatVal current value in format float (string) e.g 1e-3
     * @param prefixed if true and a unit is given, the value is scaled and the unit gets a prefix for the exponent
     * @param unit unit of the value
     * @return array of size three: formatted value, unit, plain value
     */
    public static String[] calcVal(String floatVal, boolean prefixed, String unit) {

        NumberFormat nf4 = NumberFormat.getInstance(Locale.ENGLISH);
        NumberFormat nf5 = NumberFormat.getInstance(Locale.ENGLISH);
        nf4.setMaximumFractionDigits(4);
        nf4.setMinimumFractionDigits(4);
        nf5.setMaximumFractionDigits(5);
        nf5.setMinimumFractionDigits(5);

        // The input must carry an exponent marker, lowercase tried first. "1.5e-3" gives ["1.5",
        // "-3"]; with no marker, value[1] throws.
        String[] value = floatVal.split("e");
        if (value.length < 2) {
            value = floatVal.split("E");
        }
        String result[] = new String[3];
        // The unit must not be null.
        if (prefixed && !unit.equals("")) { // value with unit prefix
            // The mantissa is scaled by the exponent's position in its group of three. For
            // "4.7e-5", getExp gives 1, so this yields "47.0000".
            result[0] = nf4.format(Double.parseDouble(value[0]) * Math.pow(10, getExp(Double.parseDouble(value[1]))));
            result[1] = UnitUtils.getUnit(unit, value[1]);
            result[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
        } else if (unit.equals("")) {

            // Exactly five fraction digits: "1.5e-3" gives "0.00150".
            result[0] = nf5.format (Double.parseDouble (value[0]) * Math.pow (10, Double.parseDouble (value[1])));
            result[1] = unit;
            result[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
        } else {
            // The whole string is parsed: mantissa * 10^exp would print 2.36E+01 as 23.599999999999998.
            result[0] = formatNum(Double.parseDouble(floatVal));
            result[1] = unit;
            result[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
        }
        // Non-negative values get a leading space so they are as wide as negative ones. The plain
        // value is padded the same way.
        if (!result[0].startsWith("-")) {
            result[0] = " " + result[0];
            result[2] = " " + result[2];
        }
        return result;
    }


    /**
     *
     * Formats the number according to the rules:
     *
     *  1) Non-exponential format is used.
     *  2) At most 28 digits after the comma are shown.
     *
     *  Rule 1) is the default representation, but in cases where the number is bigger than 10^28 or smaller than
     *  10^-28, the exponential representation is used.
     *
     **/
    private static String formatNum( double number ) {
        int MAX_LENGTH = 30;
        int digitsAfterComma = MAX_LENGTH -2;

        // Both bounds are exclusive, so zero takes the exponential branch.
        if ( Math.abs( number ) < Math.pow( 10, digitsAfterComma )
                && Math.abs( number ) > Math.pow( 10, -digitsAfterComma ) ) {
            // Create a pattern in the non-exponential format
            String format ="0.";
            double temp=number;

            // Each '#' is added once temp drops below 1. For 123.4, digits two onward qualify,
            // giving 26 optional fraction digits.
            for ( int i=0; i < digitsAfterComma; i++ ) {
                temp = temp/10;
                if ( temp < 1 ) {
                    format= format + "#";
                }
            }
            // Unlike nf4/nf5, DecimalFormat here uses the default locale for the decimal
            // separator.
            return new DecimalFormat(format).format(number);
        } else {
            // Use the exponential notation.
            String format ="0.";
            for ( int i=0; i < digitsAfterComma; i++ ) {
                format= format + "#";
            }
            format= format + "E0";
            String r = new DecimalFormat(format).format(number);

            // Starts larger than r so the loop runs at least once.
            int lastLength=r.length()+1; // just a number that is different that the current string
            // drop mantissa digits until the string fits or no longer shrinks
            while( r.length()> MAX_LENGTH && lastLength>r.length() ) {
                lastLength = r.length();
                // Drops the last mantissa digit (and a dot left bare) before E. "1.2345E-40"
                // becomes "1.234E-40". The loop ends when nothing shrinks.
                r = r.replaceAll( "\\.?[0-9]E", "E" );
            }
            return r;
        }
    }

    /**
     * Normalises through double: "1e-3" gives "0.001", "5" gives "5.0". Non-numbers throw
     * NumberFormatException.
     */
    public static String strToDoubleAndBack(String val) {
        return String.valueOf(Double.parseDouble(val));
    }

    /**
     * Returns the exponent's position within its group of three, from -15 to 14. For example, -5
     * gives 1 and 14 gives 2. Any other exponent, including a non-integer one, gives 0, so the
     * mantissa is not scaled.
     */
    private static double getExp(Double exp) {
        if (exp == -15.0) {
            return 0;
        } else if (exp == -14.0) {
            return 1;
        } else if (exp == -13.0) {
            return 2;
        } else if (exp == -12.0) {
            return 0;
        } else if (exp == -11.0) {
            return 1;
        } else if (exp == -10.0) {
            return 2;
        } else if (exp == -9.0) {
            return 0;
        } else if (exp == -8.0) {
            return 1;
        } else if (exp == -7.0) {
            return 2;
        } else if (exp == -6.0) {
            return 0;
        } else if (exp == -5.0) {
            return 1;
        } else if (exp == -4.0) {
            return 2;
        } else if (exp == -3.0) {
            return 0;
        } else if (exp == -2.0) {
            return 1;
        } else if (exp == -1.0) {
            return 2;
        } else if (exp == 0.0) {
            return 0;
        } else if (exp == 1.0) {
            return 1;
        } else if (exp == 2.0) {
            return 2;
        } else if (exp == 3.0) {
            return 0;
        } else if (exp == 4.0) {
            return 1;
        } else if (exp == 5.0) {
            return 2;
        } else if (exp == 6.0) {
            return 0;
        } else if (exp == 7.0) {
            return 1;
        } else if (exp == 8.0) {
            return 2;
        } else if (exp == 9.0) {
            return 0;
        } else if (exp == 10.0) {
            return 1;
        } else if (exp == 11.0) {
            return 2;
        } else if (exp == 12.0) {
            return 0;
        } else if (exp == 13.0) {
            return 1;
        } else if (exp == 14.0) {
            return 2;
        }
        return 0;
    }

    /**
     * Get Double value with prefix header (presented to user)
     * @param doubleWithUnitHeader value to convert with prefix string
     * @return value scaled by the prefix
     */
    public static Double doubleStrWithUnitHeaderToDouble(String doubleWithUnitHeader) {
        // Expects "value unit" separated by one space, e.g. "4.7 kΩ" gives 4700.0. A missing or
        // empty unit part throws.
        String valueAndUnit[] = doubleWithUnitHeader.split(" ");
        double val = Double.parseDouble(valueAndUnit[0]);
        if (valueAndUnit[1].substring(0,1).equals("p")) {
            val *= Math.pow(10,-12);
        } else if (valueAndUnit[1].substring(0,1).equals("n")) {
            val *= Math.pow(10,-9);
        } else if (valueAndUnit[1].substring(0,1).equals("\u00b5")) {
            val *= Math.pow(10,-6);
        } else if (valueAndUnit[1].substring(0,1).equals("m")) {
            val *= Math.pow(10,-3);
        } else if (valueAndUnit[1].substring(0,1).equals("k")) {
            val *= Math.pow(10,3);
        } else if (valueAndUnit[1].substring(0,1).equals("M")) {
            val *= Math.pow(10,6);
        }
        return val;
    }
}
