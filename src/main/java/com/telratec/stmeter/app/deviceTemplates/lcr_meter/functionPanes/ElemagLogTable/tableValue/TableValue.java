/*
 * Holds one row of a log table as four JavaFX string properties (serial number, mod and two
 * values), each read and replaced through plain getters and setters.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.tableValue;

import javafx.beans.property.SimpleStringProperty;

public class TableValue {

    private final SimpleStringProperty serialNum;
    private final SimpleStringProperty mod;
    private final SimpleStringProperty value1;
    private final SimpleStringProperty value2;


    public TableValue(String serialNum, String mod, String value1, String value2) {
        this.serialNum = new SimpleStringProperty(serialNum);
        this.mod = new SimpleStringProperty(mod);
        this.value1 = new SimpleStringProperty(value1);
        this.value2 = new SimpleStringProperty(value2);
    }

    public String getSerialNum() {
        return serialNum.get();
    }

    public void setSerialNum(String serial) {
        serialNum.set(serial);
    }

    public String getMod() {
        return mod.get();
    }

    /**
     * Takes an int and stores its decimal text, so setMod(5) makes getMod() return "5".
     */
    public void setMod(int modValue) {
        mod.set(String.valueOf(modValue));
    }

    public String getValue1() {
        return value1.get();
    }

    public void setValue1(String value) {
        value1.set(value);
    }

    public String getValue2() {
        return value2.get();
    }

    public void setValue2(String value) {
        value2.set(value);
    }
}
