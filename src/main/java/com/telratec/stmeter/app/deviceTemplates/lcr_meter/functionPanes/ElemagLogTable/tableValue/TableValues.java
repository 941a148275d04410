/*
 * Collects readings from a SerialPortHandler on a background thread and routes each string to
 * abstract hooks that subclasses supply; the row list and two chart lists are exposed through
 * getters. startFetch sets the fetch flag and starts a polling thread, and stopFetch clears that
 * flag so the thread leaves its loop after the pass in progress. Protected helpers turn mantissa
 * and exponent strings into a number and pick SI prefix signs for ohms, farads, siemens, henries
 * and amperes. The mode unit is static, so every instance shares it.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.tableValue;

import com.telratec.stmeter.utils.SerialPortHandler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.chart.XYChart;

public abstract class TableValues {

    protected ArrayList<TableValue> data = new ArrayList<>();
    protected ArrayList<XYChart.Data> chartData1 = new ArrayList<>();
    protected ArrayList<XYChart.Data> chartData2 = new ArrayList<>();

    protected double increment = 0;
    protected double mod;
    protected String val1, val2, func;
    /**
     * Static, so setModUnit on any instance changes the unit every instance reports.
     */
    protected static String unit;
    protected SerialPortHandler spHandler;
    /**
     * fetch is the loop condition of SpData; isComparotorMode decides whether long readings go to
     * addValue or addComparatorResult.
     */
    protected boolean fetch = false, isComparotorMode = false;

    public TableValues(SerialPortHandler spHandler) {
        this.spHandler = spHandler;
    }

    public void startFetch() {
        // Each call builds and starts a new polling thread.
        SpData spD = new SpData();
        fetch = true;
        spD.start();
    }

    public void stopFetch() {
        fetch = false;
    }

    public void setModInc(double mod, double inc) {
        this.mod = mod;
        increment = inc;
    }

    protected abstract void addValue(String value);

    /**
     * With getExp false this returns man times 10^exp; with getExp true the exponent is first
     * reduced by getExp to 0, 1 or 2, so man "1.5" with exp "-5" gives 1.5 × 10^1 = "15.0".
     * Non-numeric text makes Double.parseDouble throw NumberFormatException, and null makes it
     * throw NullPointerException.
     */
    protected String getVal(String man, String exp, boolean getExp) {
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(4);
        String value2;
        if (getExp) {
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10,
                    getExp(Double.valueOf(Double.parseDouble(exp)))));
        } else {
            value2 = String.valueOf(Double.parseDouble(man) * Math.pow(10,
                    Double.parseDouble(exp)));
        }

        return value2;
    }

    public abstract String[] getUnits(String function);

    public abstract String[] getFunctions(String value);

    public String[] getFunc() {
        // Holds val1 and val2, which are null until something assigns them.
        String[] funcSigns = {val1, val2};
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

    /**
     * Clears the handler's values first, then swaps in new lists rather than clearing the old
     * ones, so lists obtained earlier from the getters keep their old contents.
     */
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
        isComparotorMode = is;
    }

    public abstract void addComparatorResult(String value);

    // get the data from the SerialPortHandler in a separate thread
    protected class SpData extends Thread {

        @Override
        public void run() {
            while (fetch) {
                // Copies the handler's current values into an unmodifiable list so the loop works
                // on a fixed snapshot while the handler may keep appending.
                List<String> values = spHandler.getValues().stream().toList();
                values.stream().forEach((val) -> {
                    
                    // Strings shorter than 5 characters are passed to getFunctions and its result
                    // is discarded; longer ones go to addValue, or to addComparatorResult when
                    // comparator mode is on.
                    if (val.length() < 5) {
                        getFunctions(val);
                    } else if (!val.isEmpty() && !isComparotorMode) {
                        addValue(val);
                    } else {
                        addComparatorResult(val);
                    }
                });
                // The strings handled in this pass are removed so the next pass doesn't handle
                // them again; readings that arrived meanwhile stay for the next pass.
                for (int i = 0; i < values.size(); i++) {
                    spHandler.getValues().remove(0);
                }
                try {
                    // Waits 100 ms between passes, which also bounds how long stopFetch takes to
                    // end the loop.
                    sleep(100);
                } catch (InterruptedException ex) {
                    Logger.getLogger(TableValues.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            System.out.println("fetch END!!!");
        }

    }

    /**
     * Returns the largest prefix whose power of ten does not exceed exp, for example exp -5 gives
     * "µΩ" and exp 7 gives "MΩ"; exponents below -12 fall back to plain "Ω". A null argument
     * throws NullPointerException when unboxed.
     */
    protected String getOhmSign(Double exp) {
        if (exp >= 12) {
            return "TΩ";
        } else if (exp >= 9) {
            return "GΩ";
        } else if (exp >= 6) {
            return "MΩ";
        } else if (exp >= 3) {
            return "kΩ";
        } else if (exp >= 0) {
            return "Ω";
        } else if (exp >= -3) {
            return "mΩ";
        } else if (exp >= -6) {
            return "µΩ";
        } else if (exp >= -9) {
            return "nΩ";
        } else if (exp >= -12) {
            return "pΩ";
        } else {
            return "Ω";
        }
    }

    /**
     * Same thresholds as getOhmSign but topping out at G; exponents below -12 give "pF", and only
     * NaN, which fails every comparison, reaches "F".
     */
    protected String getCpSign(Double exp) {
        if (exp >= 9) {
            return "GF";
        } else if (exp >= 6) {
            return "MF";
        } else if (exp >= 3) {
            return "kF";
        } else if (exp >= 0) {
            return "F";
        } else if (exp >= -3) {
            return "mF";
        } else if (exp >= -6) {
            return "µF";
        } else if (exp >= -9) {
            return "nF";
        } else if (exp >= -12 || exp < -12) {
            return "pF";
        } else {
            return "F";
        }
    }

    /**
     * Picks the siemens prefix with the same thresholds as getCpSign, so exp -4 gives "µS".
     */
    protected String getGSign(Double exp) {
        if (exp >= 9) {
            return "GS";
        } else if (exp >= 6) {
            return "MS";
        } else if (exp >= 3) {
            return "kS";
        } else if (exp >= 0) {
            return "S";
        } else if (exp >= -3) {
            return "mS";
        } else if (exp >= -6) {
            return "µS";
        } else if (exp >= -9) {
            return "nS";
        } else if (exp >= -12 || exp < -12) {
            return "pS";
        } else {
            return "S";
        }
    }

    /**
     * Picks the henry prefix with the same thresholds as getCpSign, so exp 2 gives "H".
     */
    protected String getLpSign(Double exp) {
        if (exp >= 9) {
            return "GH";
        } else if (exp >= 6) {
            return "MH";
        } else if (exp >= 3) {
            return "kH";
        } else if (exp >= 0) {
            return "H";
        } else if (exp >= -3) {
            return "mH";
        } else if (exp >= -6) {
            return "µH";
        } else if (exp >= -9) {
            return "nH";
        } else if (exp >= -12 || exp < -12) {
            return "pH";
        } else {
            return "H";
        }
    }

    /**
     * For whole exponents from -15 to 14 this returns the exponent's remainder after removing a
     * multiple of 3, always 0, 1 or 2: -14 gives 1 because -14 = -15 + 1, and 8 gives 2. Any other
     * value, including fractions, returns 0.
     */
    protected double getExp(Double exp) {
        if (exp == -15) {
            return 0;
        }
        if (exp == -14) {
            return 1;
        }
        if (exp == -13) {
            return 2;
        }
        if (exp == -12) {
            return 0;
        }
        if (exp == -11) {
            return 1;
        }
        if (exp == -10) {
            return 2;
        }
        if (exp == -9) {
            return 0;
        }
        if (exp == -8) {
            return 1;
        }
        if (exp == -7) {
            return 2;
        }
        if (exp == -6) {
            return 0;
        }
        if (exp == -5) {
            return 1;
        }
        if (exp == -4) {
            return 2;
        }
        if (exp == -3) {
            return 0;
        }
        if (exp == -2) {
            return 1;
        }
        if (exp == -1) {
            return 2;
        }
        if (exp == 0) {
            return 0;
        }
        if (exp == 1) {
            return 1;
        }
        if (exp == 2) {
            return 2;
        }
        if (exp == 3) {
            return 0;
        }
        if (exp == 4) {
            return 1;
        }
        if (exp == 5) {
            return 2;
        }
        if (exp == 6) {
            return 0;
        }
        if (exp == 7) {
            return 1;
        }
        if (exp == 8) {
            return 2;
        }
        if (exp == 9) {
            return 0;
        }
        if (exp == 10) {
            return 1;
        }
        if (exp == 11) {
            return 2;
        }
        if (exp == 12) {
            return 0;
        }
        if (exp == 13) {
            return 1;
        }
        if (exp == 14) {
            return 2;
        }
        return 0;
    }

    /**
     * Picks the ampere prefix with the same thresholds as the other sign helpers; both exp -12 and
     * anything lower give "pA".
     */
    protected String getAmpereSign(Double exp) {
        if (exp >= 9) {
            return "GA";
        } else if (exp >= 6) {
            return "MA";
        } else if (exp >= 3) {
            return "kA";
        } else if (exp >= 0) {
            return "A";
        } else if (exp >= -3) {
            return "mA";
        } else if (exp >= -6) {
            return "µA";
        } else if (exp >= -9) {
            return "nA";
        } else if (exp >= -12) {
            return "pA";
        } else if (exp < -12) {
            return "pA";
        } else {
            return "A";
        }

    }

}
