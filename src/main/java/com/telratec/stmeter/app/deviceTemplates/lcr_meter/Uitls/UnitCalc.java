/*
 * Turns meter readings given as mantissa-exponent strings into display text plus a unit,
 * optionally scaled to an engineering prefix, and parses prefixed values back into plain doubles.
 * calcVal splits the reading and then takes one of three routes: it scales the mantissa by
 * getExp's remainder and asks UnitUtils for the prefixed unit, or formats to five decimals when
 * there is no unit, or passes the full value to formatNum. The other methods are stateless
 * helpers.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls;

import com.telratec.stmeter.utils.UnitUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class UnitCalc {
    /**
     * Rounds half-up in decimal, because BigDecimal.valueOf starts from the double's shortest
     * decimal text; for example, round(2.345, 2) gives 2.35. Negative places are rejected.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * @param floatVal The value in exponent notation (mantissa E exponent)
     * @param prefixed Whether to scale the value to an engineering prefix and return the prefixed unit
     * @param unit     the unit base
     * @return the formatted value, the unit and the plain value as strings
     */
    public static String[] calcVal(String floatVal, boolean prefixed, String unit) {
        NumberFormat nf4 = NumberFormat.getInstance(Locale.ENGLISH);
        NumberFormat nf5 = NumberFormat.getInstance(Locale.ENGLISH);
        nf4.setMaximumFractionDigits(4);
        nf4.setMinimumFractionDigits(4);
        nf5.setMaximumFractionDigits(5);
        nf5.setMinimumFractionDigits(5);
        // Splits on lowercase e first, then uppercase. With neither present, value has one element
        // and the value[1] reads below throw ArrayIndexOutOfBoundsException; unparsable parts
        // throw NumberFormatException.
        String[] value = floatVal.split("e");
        if (value.length < 2) {
            value = floatVal.split("E");
        }

        String[] res = new String[3];

        // Example: "1.2345e-7" with unit "F". getExp(-7) is 2, so res[0] is 1.2345 × 100 formatted
        // as "123.4500", and UnitUtils gets the exponent text "-7". res[2] keeps the unscaled
        // value. The English format inserts grouping commas from 1000 upward.
        if(prefixed && !unit.equals("") ) {
            res[0] = nf4.format(Double.parseDouble(value[0]) * Math.pow(10, getExp(Double.parseDouble(value[1]))));
            res[1] = UnitUtils.getUnit(unit, value[1]);
            res[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
        } else if(unit.equals("") ){
            res[0] = nf5.format(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
            res[1] = unit;
            res[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
        }else {
            res[0] = formatNum(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
            res[1] = unit;
            res[2] = String.valueOf(Double.parseDouble(value[0]) * Math.pow(10, Double.parseDouble(value[1])));
        }

        // Readings without a minus sign get a leading space in both strings so they line up with
        // negative ones; only res[0] is tested.
        if(!res[0].startsWith("-")  ){
            res[0] = " " + res[0];
            res[2] = " " + res[2];
        }
        return res;
    }
    private static String formatNum(double num){
        int MAX_LENGTH = 30;
        int dec_digits_needed = MAX_LENGTH-2;

        // For magnitudes between 1e-28 and 1e28, the pattern gets one optional fraction digit for
        // each of 28 divisions by ten that leave d below 1. For example, 1234.5 falls below 1
        // after the fourth division and gets 25 digits, while negative values get all 28. The
        // pattern uses the default locale's symbols.
        if ( Math.abs(num) < Math.pow(10.0, dec_digits_needed) && Math.abs(num) > Math.pow(10.0, -dec_digits_needed) ) {
            String fmt = "0.";
            double d = num;
            for(int i=0;i<dec_digits_needed;i++) {
                d /= 10.0;
                if ( d < 1.0 )
                    fmt += "#";
            }

            return new DecimalFormat(fmt).format(num);

        } else {

            // Zero and out-of-range magnitudes use scientific notation. While the text is longer
            // than 30 characters and the last pass shortened it, the regex drops the final
            // mantissa digit before E, along with a dot directly in front of that digit.
            String fmt = "0.";
            for(int i=0;i<dec_digits_needed;i++)
                fmt += "#";

            DecimalFormat fmter = new DecimalFormat(fmt + "E0");

            String n = fmter.format(num);
            int n_last_len = n.length()+1;

            while ( n.length()>MAX_LENGTH && n_last_len > n.length() ) {
                n_last_len = n.length();
                n = n.replaceAll("\\.?[0-9]E", "E");
            }
            return n;
        }
    }

    /**
     * Normalizes a numeric string, e.g. "1.50e+3" becomes "1500.0"; invalid text throws
     * NumberFormatException.
     */
    public static String strToDoubleAndBack(String val) {
        return String.valueOf(Double.parseDouble(val));
    }

    // Exponent remainder left after moving to the nearest lower multiple of three (engineering prefix)
    private static double getExp(Double val) {
        // Only exponents -15 through 14 are handled; anything else returns 0, leaving the mantissa
        // unscaled. For example, -7 gives 2 because -9 is the next lower multiple of three.
        if (val == -15.0) {
            return 0.0;
        } else if (val == -14.0) {
            return 1.0;
        } else if (val == -13.0) {
            return 2.0;
        } else if (val == -12.0) {
            return 0.0;
        } else if (val == -11.0) {
            return 1.0;
        } else if (val == -10.0) {
            return 2.0;
        } else if (val == -9.0) {
            return 0.0;
        } else if (val == -8.0) {
            return 1.0;
        } else if (val == -7.0) {
            return 2.0;
        } else if (val == -6.0) {
            return 0.0;
        } else if (val == -5.0) {
            return 1.0;
        } else if (val == -4.0) {
            return 2.0;
        } else if (val == -3.0) {
            return 0.0;
        } else if (val == -2.0) {
            return 1.0;
        } else if (val == -1.0) {
            return 2.0;
        } else if (val == 0.0) {
            return 0.0;
        } else if (val == 1.0) {
            return 1.0;
        } else if (val == 2.0) {
            return 2.0;
        } else if (val == 3.0) {
            return 0.0;
        } else if (val == 4.0) {
            return 1.0;
        } else if (val == 5.0) {
            return 2.0;
        } else if (val == 6.0) {
            return 0.0;
        } else if (val == 7.0) {
            return 1.0;
        } else if (val == 8.0) {
            return 2.0;
        } else if (val == 9.0) {
            return 0.0;
        } else if (val == 10.0) {
            return 1.0;
        } else if (val == 11.0) {
            return 2.0;
        } else if (val == 12.0) {
            return 0.0;
        } else if (val == 13.0) {
            return 1.0;
        } else if (val == 14.0) {
            return 2.0;
        }
        return 0;
    }

    public static Double doubleStrWithUnitHeaderToDouble(String val){
        // Expects a number and a prefixed unit separated by one space, e.g. "4.7 µF" → 4.7e-6.
        // Only the unit's first character is checked, case-sensitively (m for milli, M for mega),
        // so a bare "F" leaves the number unchanged. A missing unit token throws
        // ArrayIndexOutOfBoundsException.
        String[] valueAndUnit = val.split(" ");
        double ret = Double.parseDouble(valueAndUnit[0]);
        if(valueAndUnit[1].substring(0,1).equals("p")){
            ret = ret * Math.pow(10, -12);
        }else if(valueAndUnit[1].substring(0,1).equals("n")){
            ret = ret * Math.pow(10, -9);
        }else if(valueAndUnit[1].substring(0,1).equals("\u00b5")){
            ret = ret * Math.pow(10, -6);
        }else if(valueAndUnit[1].substring(0,1).equals("m")){
            ret = ret * Math.pow(10, -3);
        }else if(valueAndUnit[1].substring(0,1).equals("k")){
            ret = ret * Math.pow(10, 3);
        }else if(valueAndUnit[1].substring(0,1).equals("M")){
            ret = ret * Math.pow(10, 6);
        }

        return ret;
    }

}
