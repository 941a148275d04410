/*
 * Maps hipot test functions to measured-quantity symbols, units and device command strings. The
 * two static maps are filled only by getFunctions(), so the command and display lookups return
 * null until it has run. After that, the lookups translate both ways between a function name such
 * as "AC" and its command string.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls;

import java.util.ArrayList;
import java.util.HashMap;

public class FunctionUtils {
	
	private static HashMap<String,String> functionCommandStringMap = new HashMap<String,String>();
	private static HashMap<String,String> functionDispStringMap = new HashMap<String,String>();

	/**
	 * Returns the symbols of the two measured quantities. An unknown function leaves both entries null; a null
	 * function throws.
	 */
	public static String [] getFunctions(String function){
		
		String [] symbols = new String[2]; // [0]:symbol1,[1]:symbol2
		
		switch (function) {
        	case "AC": symbols[0] = "I"; symbols[1] = "U"; break; 
        	case "DC": symbols[0] = "I"; symbols[1] = "U"; break; 
        	case "IR": symbols[0] = "R"; symbols[1] = "U"; break;
        	case "SC": symbols[0] = "?"; symbols[1] = "?"; break;
		}

		return symbols;
	}


	/**
	 * IR and SC have fixed units; any other name, unknown ones included, gets µA with new firmware
	 * and mA otherwise. A null function throws.
	 */
	public static String [] getUnits(String function, boolean isNewFirmware){
		
		String [] units = new String[2]; // [0]:unit1,[1]:unit2
		
		switch (function) {
        	case "IR": units[0] = "MΩ"; units[1] = "MΩ"; break; 
        	case "SC": units[0] = "?"; units[1] = "?"; break;
        	default:
    		if(isNewFirmware){
    			units[0] = "µA"; units[1] = "µA"; break;
			}else{
				units[0] = "mA"; units[1] = "mA"; break;
			}
    		
   	    	
		}

		return units;
	}
	
	public static ArrayList<String> getFunctions(){
		
		ArrayList<String> functions = new ArrayList<String>();
		
		// Only the command map is replaced on each call; the display map keeps its entries and is
		// overwritten with the same keys. SC is offered by neither map.
		functionCommandStringMap = new HashMap<String,String>();
			
		functions.add("AC");
		functionCommandStringMap.put("AC", ":ALLSET3 1,0,0,0,0,0,0,0,0,0,0,0");
		functionDispStringMap.put(":ALLSET3 1,0,0,0,0,0,0,0,0,0,0,0", "AC");
		functions.add("DC"); 
		functionCommandStringMap.put("DC", ":ALLSET3 2,0,0,0,0,0,0,0,0,0,0,0");
		functionDispStringMap.put(":ALLSET3 2,0,0,0,0,0,0,0,0,0,0,0", "DC");
		functions.add("IR");
		functionCommandStringMap.put("IR", ":ALLSET3 3,0,0,0,0,0,0,0,0,0,0,0");
		functionDispStringMap.put(":ALLSET3 3,0,0,0,0,0,0,0,0,0,0,0", "IR");
		
		return functions;
	}
	
	public static String getFunctionCommandString(String functionStr){
		return functionCommandStringMap.get(functionStr);
	}
	
	public static String getFunctionDispString(String functionStr){
		return functionDispStringMap.get(functionStr);
	}
}
