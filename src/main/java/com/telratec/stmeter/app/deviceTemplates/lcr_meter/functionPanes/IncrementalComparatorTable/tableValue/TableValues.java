/*
 * Base for table data sources that poll a serial-port handler on a background thread and hand each
 * received string to subclass hooks. The rows and the two chart series build up in lists that
 * callers read through the getters. startFetch and stopFetch control the polling loop through a
 * shared volatile flag. Protected helpers split a decimal exponent into an SI-prefixed unit and a
 * shift within that prefix step.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.tableValue;

import com.telratec.stmeter.utils.SerialPortHandler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.chart.XYChart;

public abstract class TableValues {

    /**
     * resetValues replaces these lists with new ones instead of clearing them, so a list taken
     * earlier from a getter keeps its old contents.
     */
    protected ArrayList<TableValue> data = new ArrayList<>();
    protected ArrayList<XYChart.Data> chartData1 = new ArrayList<>();
    protected ArrayList<XYChart.Data> chartData2 = new ArrayList<>();
    
    protected double increment = 0.0;    
    protected double mod;
    protected String val1;
    protected String val2;
    protected String func;
    /**
     * Static, so setModUnit on any instance changes the unit that every instance sees.
     */
    protected static String unit;
    protected SerialPortHandler spHandler;
    /**
     * Volatile because stopFetch writes it on the caller's thread while SpData's loop reads it on
     * its own thread.
     */
    protected volatile boolean fetch = false;
    /**
     * When true, strings of five or more characters go to addComparatorResult instead of addValue.
     */
    protected boolean isComparotorMode = false;
    
    
    public TableValues(SerialPortHandler spHandler) {
        this.spHandler = spHandler;
    }
    
    /**
     * The flag is raised before start so the new thread's first loop check passes; every call
     * creates and starts another SpData thread.
     */
    public void startFetch() {
        SpData spD = new SpData();
        fetch = true;
        spD.start();
    }
        
    /**
     * Only clears the flag; the thread finishes its current pass and its sleep before it sees the
     * change, so it can keep running for up to about 100 ms.
     */
    public void stopFetch() {
        fetch = false;
    }

    public void setModInc(double mod, double inc) {
        this.mod = mod;
        this.increment = inc;
    }
    
    protected abstract void addValue(String value);
    
    
    
    /**
     * Returns the mantissa times a power of ten as Double.toString text. With getExp true, only
     * the shift within the prefix step is applied: man "4.7" with exp "-5" gives "47.0", while
     * getExp false gives "4.7E-5". Both arguments must parse as doubles, or NumberFormatException
     * is thrown.
     */
    protected String getVal(String man, String exp, boolean getExp) {
        String value2;
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);
        if(getExp) {
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10, getExp(Double.valueOf(Double.parseDouble(exp)))));
        } else {
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10, Double.parseDouble(exp)));
        }
        return value2;
    }
    
    public abstract String[] getUnits(String function);
    
    public abstract String[] getFunctions(String value);
    
    public String[] getFunc() {
        String[] funcSigns = {this.val1,this.val2};
        return funcSigns;
    }
    
    public ArrayList<TableValue> getValues() {
        return data;
    }
    
    public ArrayList<XYChart.Data> getChartValues1() {
        return chartData1;
    }
    
    public ArrayList<XYChart.Data> getChartValues2() {
        return chartData2;
    }
    
    public void resetValues() {
        spHandler.resetValues();
        data = new ArrayList<>();
        chartData1 = new ArrayList<>();
        chartData2 = new ArrayList<>();
    }
        
    public void setModUnit(String newunit) {
        unit = newunit;
    }
    
    public String getModUnit() {
        return unit;
    }
    
    public void setIsComparotorMode(boolean is) {
        this.isComparotorMode = is;
    }
        
    public abstract void addComparatorResult(String value);
    
    protected class SpData extends Thread {
    
        @Override
        public void run() {
            // Each pass takes the handler's pending strings, dispatches them, resets the handler
            // and then pauses for 100 ms.
            while(fetch) {
                ArrayList<String> values = spHandler.getValues();
                values.stream().forEach((val) -> {
                    // Strings shorter than five characters go to getFunctions, and its returned
                    // array is dropped here.
                    if(val.length() < 5){
                        getFunctions(val);
                    } else if(!val.isEmpty() && !isComparotorMode) {
                        addValue(val);
                    } else {
                        addComparatorResult(val);
                    }
                });
                spHandler.resetValues();
                try {
                    sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged; the loop keeps running until fetch is false.
                    Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
                }                
            }
            System.out.println("fetch END!!!");
        }
        
    }
        
    
    


    /**
     * Steps by powers of 1000: exponent 7 gives "MΩ" and -4 gives "µΩ". Exponents of 12 or more
     * give TΩ, and those below -12 give plain Ω.
     */
    protected String getOhmSign(Double exp) {
        if(exp >= 12)//T
            return("TΩ");
        else if(exp >= 9)//G
            return("GΩ");
        else if(exp >= 6)//M
            return("MΩ");
        else if(exp >= 3)//k
            return("kΩ");
        else if(exp >= 0)
            return("Ω");
        else if(exp >= -3)//m
            return("mΩ");
        else if(exp >= -6)//u
            return("µΩ");
        else if(exp >= -9)//n
            return("nΩ");    
        else if(exp >= -12)//p
            return("pΩ");            
        
        else
            return "Ω";
    }

    /**
     * The same stepping for farads, with no tera step: 9 or more gives GF, and any exponent below
     * -9 gives pF.
     */
    protected String getCpSign(Double exp) {
        if(exp >= 9)//G
            return("GF");
        else if(exp >= 6)//M
            return("MF");
        else if(exp >= 3)//k
            return("kF");
        else if(exp >= 0)
            return("F");
        else if(exp >= -3)//m
            return("mF");
        else if(exp >= -6)//u
            return("µF");
        else if(exp >= -9)//n
            return("nF");    
        else if(exp >= -12 || exp < -12)//p
            return("pF");  
        else
            return "F";
    }
    
    /**
     * Siemens version of the same stepping; any exponent below -9 gives pS.
     */
    protected String getGSign(Double exp) {
        if(exp >= 9)//G
            return("GS");
        else if(exp >= 6)//M
            return("MS");
        else if(exp >= 3)//k
            return("kS");
        else if(exp >= 0)
            return("S");
        else if(exp >= -3)//m
            return("mS");
        else if(exp >= -6)//u
            return("µS");
        else if(exp >= -9)//n
            return("nS");    
        else if(exp >= -12 || exp < -12)//p
            return("pS");  
        else
            return "S";
    }
    
    /**
     * Henry version; exponent -5 gives µH, and any exponent below -9 gives pH.
     */
    protected String getLpSign(Double exp) {
        if(exp >= 9)//G
            return("GH");
        else if(exp >= 6)//M
            return("MH");
        else if(exp >= 3)//k
            return("kH");
        else if(exp >= 0)
            return("H");
        else if(exp >= -3)//m
            return("mH");
        else if(exp >= -6)//u
            return("µH");
        else if(exp >= -9)//n
            return("nH");    
        else if(exp >= -12 || exp < -12)//p
            return("pH");  
        else
            return "H";
    }

    // position of the exponent within its power-of-1000 step
    protected double getExp(Double exp) {
        // For whole exponents from -15 to 14, this equals the exponent modulo 3 as 0, 1 or 2. For
        // example, -5 gives 1 because -5 = -6 + 1, which matches the µ the sign methods pick. Any
        // other value, fractions included, gives 0.
        if(exp == -15)
            return 0;
        else if(exp == -14)
            return 1;
        else if(exp == -13)
            return 2;
        else if(exp == -12)
            return 0;
        else if(exp == -11)
            return 1;
        else if(exp == -10)
            return 2;
        else if(exp == -9)
            return 0;
        else if(exp == -8)
            return 1;
        else if(exp == -7)
            return 2;
        else if(exp == -6)
            return 0;
        else if(exp == -5)
            return 1;
        else if(exp == -4)
            return 2;
        else if(exp == -3)
            return 0;
        else if(exp == -2)
            return 1;
        else if(exp == -1)
            return 2;
        else if(exp == 0)
            return 0;
        else if(exp == 1)
            return 1;
        else if(exp == 2)
            return 2;
        else if(exp == 3)
            return 0;
        else if(exp == 4)
            return 1;
        else if(exp == 5)
            return 2;
        else if(exp == 6)
            return 0;
        else if(exp == 7)
            return 1;
        else if(exp == 8)
            return 2;
        else if(exp == 9)
            return 0;
        else if(exp == 10)
            return 1;
        else if(exp == 11)
            return 2;
        else if(exp == 12)
            return 0;
        else if(exp == 13)
            return 1;
        else if(exp == 14)
            return 2;
        
        else
            return 0;
    }

    /**
     * Ampere version; every exponent below -9 gives pA, including those below -12, and 9 or more
     * gives GA.
     */
    protected String getAmpereSign(Double exp) {
        if(exp >= 9)//G
            return("GA");
        else if(exp >= 6)//M
            return("MA");
        else if(exp >= 3)//k
            return("kA");
        else if(exp >= 0)
            return("A");
        else if(exp >= -3)//m
            return("mA");
        else if(exp >= -6)//u
            return("µA");
        else if(exp >= -9)//n
            return("nA");    
        else if(exp >= -12)//p
            return("pA");   
        else if(exp < -12)//p
            return("pA");   
        
        else
            return "A";
    }
}
