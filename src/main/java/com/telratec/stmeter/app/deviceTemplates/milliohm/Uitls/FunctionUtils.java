package com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The maps are filled only by getFunctions(). Before that call, both lookups return null.
 */
public class FunctionUtils {
    private static HashMap<String, String> functionCommandStringMap = new HashMap<>();

    private static HashMap<String, String> functionDispStringMap = new HashMap<>();

    /**
     * Get used functions for row in Log table
     * @param function current function
     * @return array with the main and the secondary function
     */
    public static String[] getFunctions(String function) {
        // This takes command strings ("RT", "LPRT"), not display names such as "R-T".
        String[] symbols = new String[2];
        // The function must not be null, because a String switch throws NullPointerException on
        // null. An unknown function leaves both entries null.
        switch (function) {
            case "R":
            case "LPR":
                symbols[0] = "R";
                symbols[1] = "";
                break;
            case "LPRT":
            case "RT":
                symbols[0] = "R";
                symbols[1] = "T";
                break;
            case "T":
                symbols[0] = "T";
                symbols[1] = "";
                break;
        }
        return symbols;
    }

    /**
     * Get units for the current function
     * @param function current function
     * @return array with the unit of the main and the secondary value
     */
    public static String[] getUnits(String function) {
        String[] units = new String[2];
        switch (function) {
            case "R":
            case "LPR":
                // Greek capital omega for ohm, degree sign plus C for Celsius.
                units[0] = "\u03a9";
                units[1] = "";
                break;
            case "LPRT":
            case "RT":
                units[0] = "\u03a9";
                units[1] = "\u00b0C";
                break;
            case "T":
                units[0] = "\u00b0C";
                units[1] = "";
                break;
        }
        return units;
    }

    /**
     * get available functions and fill the command and display string maps
     * @return list of function names
     */
    public static ArrayList<String> getFunctions() {
        ArrayList<String> functions = new ArrayList<>();
        // The display map is not recreated. Repeated calls put the same keys again, so its
        // contents stay identical.
        functionCommandStringMap = new HashMap<>();

        functions.add("R");
        functionCommandStringMap.put("R", "R");
        functionDispStringMap.put("R", "R");

        functions.add("R-T");
        // The two maps are inverse: the command map is keyed by display name ("R-T" -> "RT"), the
        // display map by command ("RT" -> "R-T").
        functionCommandStringMap.put("R-T", "RT");
        functionDispStringMap.put("RT", "R-T");

        functions.add("T");
        functionCommandStringMap.put("T", "T");
        functionDispStringMap.put("T", "T");

        functions.add("LPR");
        functionCommandStringMap.put("LPR", "LPR");
        functionDispStringMap.put("LPR", "LPR");

        functions.add("LPR-T");
        functionCommandStringMap.put("LPR-T", "LPRT");
        functionDispStringMap.put("LPRT", "LPR-T");

        return functions;
    }

    /**
     * Get function command string
     *
     * @param functionStr displayed function name
     * @return command string of the function
     */
    public static String getFunctionCommandString(String functionStr) {
        // Returns null for an unknown name.
        return functionCommandStringMap.get(functionStr);
    }

    /**
     * Get function disp string
     *
     * @param functionStr command string of the function
     * @return displayed function name
     */
    public static String getFunctionDispString(String functionStr) {
        return functionDispStringMap.get(functionStr);
    }
}
