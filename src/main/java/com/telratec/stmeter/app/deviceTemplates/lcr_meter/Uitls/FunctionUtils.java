/*
 * Translates LCR meter measurement-function codes such as "cpd" or "lbr" into the symbol and unit
 * pairs used for the primary and secondary readings. It also builds the selectable list of display
 * names, along with two lookup maps between display name and code. getFunctions() fills both
 * static maps as a side effect, so the two lookup methods return null for every key until it has
 * run at least once. The code-based switch methods are independent of the maps, but they repeat
 * the same set of codes, so any added function has to appear in all three places to line up.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterPresenter;
import com.telratec.stmeter.app.main.MainPresenter;

import java.util.ArrayList;
import java.util.HashMap;

public class FunctionUtils {
    /**
     * Holds display name to command code, e.g. "Cs-Rs" → "csrs". It is replaced with a fresh map
     * at the start of every getFunctions() call, so it holds only the entries of the most recent
     * call and is empty before the first one.
     */
    private static HashMap<String, String> functionCommandStringMap = new HashMap<>();
    /**
     * Holds command code back to display name, e.g. "ztd" → "Z-Θ°". This map is never replaced, so
     * entries put by any earlier getFunctions() call remain, including L2A/L2B codes from a call
     * made while the 2827 check held.
     */
    private static HashMap<String, String> functionDispStringMap = new HashMap<>();

    /**
     * Returns {primary symbol, secondary symbol} for a command code, e.g. "csrs" → {"Cs", "Rs"}.
     * Matching is exact and case-sensitive. An unknown code hits no case and yields an array of
     * two nulls, and a null code throws NullPointerException from the String switch.
     */
    public static String[] getFunctions(String function) {
        String[] symbols = new String[2];
        switch (function) {
            case "cpd":
                symbols[0] = "Cp";
                symbols[1] = "D";
                break;
            case "cpq":
                symbols[0] = "Cp";
                symbols[1] = "Q";
                break;
            case "cpg":
                symbols[0] = "Cp";
                symbols[1] = "G";
                break;
            case "cprp":
                symbols[0] = "Cp";
                symbols[1] = "Rp";
                break;
            case "csd":
                symbols[0] = "Cs";
                symbols[1] = "D";
                break;
            case "csq":
                symbols[0] = "Cs";
                symbols[1] = "Q";
                break;
            case "csrs":
                symbols[0] = "Cs";
                symbols[1] = "Rs";
                break;
            case "lpq":
                symbols[0] = "Lp";
                symbols[1] = "Q";
                break;
            case "lpd":
                symbols[0] = "Lp";
                symbols[1] = "D";
                break;
            case "lpg":
                symbols[0] = "Lp";
                symbols[1] = "G";
                break;
            case "lsq":
                symbols[0] = "Ls";
                symbols[1] = "Q";
                break;
            case "lsd":
                symbols[0] = "Ls";
                symbols[1] = "D";
                break;
            case "lsrs":
                symbols[0] = "Ls";
                symbols[1] = "Rs";
                break;
            case "lprp":
                symbols[0] = "Lp";
                symbols[1] = "Rp";
                break;
            // ztd and ztr, like ytd and ytr below, differ only in the phase symbol and its unit,
            // "°" versus "r".
            case "ztd":
                symbols[0] = "Z";
                symbols[1] = "Θ°";
                break;
            case "rx":
                symbols[0] = "R";
                symbols[1] = "X";
                break;
            case "ztr":
                symbols[0] = "Z";
                symbols[1] = "Θr";
                break;
            case "rsq":
                symbols[0] = "Rs";
                symbols[1] = "Q";
                break;
            case "rpq":
                symbols[0] = "Rp";
                symbols[1] = "Q";
                break;
            case "gb":
                symbols[0] = "G";
                symbols[1] = "B";
                break;
            case "ytd":
                symbols[0] = "Y";
                symbols[1] = "Θ°";
                break;
            case "ytr":
                symbols[0] = "Y";
                symbols[1] = "Θr";
                break;
            // Dc-R has a single reading, so its secondary symbol is an empty string rather than
            // null, and getUnits gives it an empty unit as well.
            case "dcr":
                symbols[0] = "R";
                symbols[1] = "";
                break;
            // These L2A/L2B codes resolve for any caller, even though getFunctions() lists them
            // only when the 2827 check passes.
            case "lan":
                symbols[0] = "L2A";
                symbols[1] = "N";
                break;
            case "latn":
                symbols[0] = "L2A";
                symbols[1] = "TN";
                break;
            case "lam":
                symbols[0] = "L2A";
                symbols[1] = "M";
                break;
            case "lar":
                symbols[0] = "L2A";
                symbols[1] = "R2";
                break;
            case "lbn":
                symbols[0] = "L2B";
                symbols[1] = "N";
                break;
            case "lbtn":
                symbols[0] = "L2B";
                symbols[1] = "TN";
                break;
            case "lbm":
                symbols[0] = "L2B";
                symbols[1] = "M";
                break;
            case "lbr":
                symbols[0] = "L2B";
                symbols[1] = "R2";
                break;
        }
        return symbols;

    }

    /**
     * Returns {primary unit, secondary unit} for the same codes as getFunctions(String), e.g.
     * "cpg" → {"F", "S"}. Dimensionless secondaries (D, Q, N, TN) get an empty string, which
     * calcVal treats as the no-unit case. An unknown code gives two nulls, which would make
     * calcVal's unit.equals calls throw NullPointerException if passed there.
     */
    public static String[] getUnits(String function) {
        String[] units = new String[2];
        switch (function) {
            case "cpd":
                units[0] = "F";
                units[1] = "";
                break;
            case "cpq":
                units[0] = "F";
                units[1] = "";
                break;
            case "cpg":
                units[0] = "F";
                units[1] = "S";
                break;
            case "cprp":
                units[0] = "F";
                units[1] = "Ω";
                break;
            case "csd":
                units[0] = "F";
                units[1] = "";
                break;
            case "csq":
                units[0] = "F";
                units[1] = "";
                break;
            case "csrs":
                units[0] = "F";
                units[1] = "Ω";
                break;
            case "lpq":
                units[0] = "H";
                units[1] = "";
                break;
            case "lpd":
                units[0] = "H";
                units[1] = "";
                break;
            case "lpg":
                units[0] = "H";
                units[1] = "S";
                break;
            case "lsq":
                units[0] = "H";
                units[1] = "";
                break;
            case "lsd":
                units[0] = "H";
                units[1] = "";
                break;
            case "lsrs":
                units[0] = "H";
                units[1] = "Ω";
                break;
            case "lprp":
                units[0] = "H";
                units[1] = "Ω";
                break;
            case "ztd":
                units[0] = "Ω";
                units[1] = "°";
                break;
            case "rx":
                units[0] = "Ω";
                units[1] = "Ω";
                break;
            case "ztr":
                units[0] = "Ω";
                units[1] = "r";
                break;
            case "rsq":
                units[0] = "Ω";
                units[1] = "";
                break;
            case "rpq":
                units[0] = "Ω";
                units[1] = "";
                break;
            case "gb":
                units[0] = "S";
                units[1] = "S";
                break;
            case "ytd":
                units[0] = "S";
                units[1] = "°";
                break;
            case "ytr":
                units[0] = "S";
                units[1] = "r";
                break;
            case "dcr":
                units[0] = "Ω";
                units[1] = "";
                break;
            case "lan":
                units[0] = "H";
                units[1] = "";
                break;
            case "latn":
                units[0] = "H";
                units[1] = "";
                break;
            case "lam":
                units[0] = "H";
                units[1] = "H";
                break;
            case "lar":
                units[0] = "H";
                units[1] = "Ω";
                break;
            case "lbn":
                units[0] = "H";
                units[1] = "";
                break;
            case "lbtn":
                units[0] = "H";
                units[1] = "";
                break;
            case "lbm":
                units[0] = "H";
                units[1] = "H";
                break;
            case "lbr":
                units[0] = "H";
                units[1] = "Ω";
                break;
        }
        return units;

    }

    /**
     * Returns the display names in menu order: 23 that are always present, plus eight L2A/L2B
     * entries when the device check passes, for 31 in all. Each name is registered in both maps as
     * it is added. Calling it again after the device changes rebuilds the command map to match the
     * new list.
     */
    public static ArrayList<String> getFunctions() {
        ArrayList<String> functions = new ArrayList<>();
        functionCommandStringMap = new HashMap<>();
        functions.add("Cp-D");
        functionCommandStringMap.put("Cp-D", "cpd");
        functionDispStringMap.put("cpd", "Cp-D");

        functions.add("Cp-Q");
        functionCommandStringMap.put("Cp-Q", "cpq");
        functionDispStringMap.put("cpq", "Cp-Q");

        functions.add("Cp-G");
        functionCommandStringMap.put("Cp-G", "cpg");
        functionDispStringMap.put("cpg", "Cp-G");

        functions.add("Cp-Rp");
        functionCommandStringMap.put("Cp-Rp", "cprp");
        functionDispStringMap.put("cprp", "Cp-Rp");

        functions.add("Cs-D");
        functionCommandStringMap.put("Cs-D", "csd");
        functionDispStringMap.put("csd", "Cs-D");

        functions.add("Cs-Q");
        functionCommandStringMap.put("Cs-Q", "csq");
        functionDispStringMap.put("csq", "Cs-Q");

        functions.add("Cs-Rs");
        functionCommandStringMap.put("Cs-Rs", "csrs");
        functionDispStringMap.put("csrs", "Cs-Rs");

        functions.add("Lp-Q");
        functionCommandStringMap.put("Lp-Q", "lpq");
        functionDispStringMap.put("lpq", "Lp-Q");

        functions.add("Lp-D");
        functionCommandStringMap.put("Lp-D", "lpd");
        functionDispStringMap.put("lpd", "Lp-D");

        functions.add("Lp-G");
        functionCommandStringMap.put("Lp-G", "lpg");
        functionDispStringMap.put("lpg", "Lp-G");

        functions.add("Ls-Q");
        functionCommandStringMap.put("Ls-Q", "lsq");
        functionDispStringMap.put("lsq", "Ls-Q");

        functions.add("Ls-D");
        functionCommandStringMap.put("Ls-D", "lsd");
        functionDispStringMap.put("lsd", "Ls-D");

        functions.add("Ls-Rs");
        functionCommandStringMap.put("Ls-Rs", "lsrs");
        functionDispStringMap.put("lsrs", "Ls-Rs");

        functions.add("Lp-Rp");
        functionCommandStringMap.put("Lp-Rp", "lprp");
        functionDispStringMap.put("lprp", "Lp-Rp");

        functions.add("Z-Θ°");
        functionCommandStringMap.put("Z-Θ°", "ztd");
        functionDispStringMap.put("ztd", "Z-Θ°");

        functions.add("Z-Θr");
        functionCommandStringMap.put("Z-Θr", "ztr");
        functionDispStringMap.put("ztr", "Z-Θr");

        functions.add("R-X");
        functionCommandStringMap.put("R-X", "rx");
        functionDispStringMap.put("rx", "R-X");

        functions.add("Rs-Q");
        functionCommandStringMap.put("Rs-Q", "rsq");
        functionDispStringMap.put("rsq", "Rs-Q");

        functions.add("Rp-Q");
        functionCommandStringMap.put("Rp-Q", "rpq");
        functionDispStringMap.put("rpq", "Rp-Q");

        functions.add("G-B");
        functionCommandStringMap.put("G-B", "gb");
        functionDispStringMap.put("gb", "G-B");

        functions.add("Y-Θ°");
        functionCommandStringMap.put("Y-Θ°", "ytd");
        functionDispStringMap.put("ytd", "Y-Θ°");

        functions.add("Y-Θr");
        functionCommandStringMap.put("Y-Θr", "ytr");
        functionDispStringMap.put("ytr", "Y-Θr");

        functions.add("Dc-R");
        functionCommandStringMap.put("Dc-R", "dcr");
        functionDispStringMap.put("dcr", "Dc-R");
        // Because || short-circuits, the main selection's name is read only when the presenter's
        // name lacks "ST2827". That second source needs only "2827" to match.
        if ( LCRMeterPresenter.getDeviceName().contains("ST2827") || MainPresenter.getSelectedDeviceName().contains("2827")){
            functions.add("L2A-N");
            functionCommandStringMap.put("L2A-N", "lan");
            functionDispStringMap.put("lan", "L2A-N");

            functions.add("L2A-TN");
            functionCommandStringMap.put("L2A-TN", "latn");
            functionDispStringMap.put("latn", "L2A-TN");

            functions.add("L2A-M");
            functionCommandStringMap.put("L2A-M", "lam");
            functionDispStringMap.put("lam", "L2A-M");

            functions.add("L2A-R2");
            functionCommandStringMap.put("L2A-R2", "lar");
            functionDispStringMap.put("lar", "L2A-R2");

            functions.add("L2B-N");
            functionCommandStringMap.put("L2B-N", "lbn");
            functionDispStringMap.put("lbn", "L2B-N");

            functions.add("L2B-TN");
            functionCommandStringMap.put("L2B-TN", "lbtn");
            functionDispStringMap.put("lbtn", "L2B-TN");

            functions.add("L2B-M");
            functionCommandStringMap.put("L2B-M", "lbm");
            functionDispStringMap.put("lbm", "L2B-M");

            functions.add("L2B-R2");
            functionCommandStringMap.put("L2B-R2", "lbr");
            functionDispStringMap.put("lbr", "L2B-R2");

        }

        return functions;
    }

    /**
     * Looks up a display name from the list and returns its command code, e.g. "Lp-Rp" → "lprp".
     * Returns null for a name not registered by the most recent getFunctions() call.
     */
    public static String getFunctionCommandString(String functionStr) {
        return functionCommandStringMap.get(functionStr);
    }

    /**
     * Reverse lookup from command code to display name, e.g. "gb" → "G-B". Returns null for a code
     * never registered; since the map is never reset, codes from any earlier call keep resolving.
     */
    public static String getFunctionDispString(String functionStr) {
        return functionDispStringMap.get(functionStr);
    }

}
