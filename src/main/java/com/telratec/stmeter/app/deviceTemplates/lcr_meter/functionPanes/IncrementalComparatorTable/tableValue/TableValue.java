/*
 * Holds one row of the incremental/comparator table as four JavaFX string properties: a serial
 * number, a mode and two values. The getters return each property's current text and the setters
 * replace it; the property objects themselves are never exposed.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.tableValue;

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
        this.serialNum.set(serial);
    }

    public String getMod() {
        return mod.get();
    }

    /**
     * Takes an int and stores its decimal text, so getMod returns "3" after setMod(3), unlike the
     * other setters, which take strings.
     */
    public void setMod(int modValue) {
        this.mod.set(String.valueOf(modValue));
    }

    public String getValue1() {
        return value1.get();
    }

    public void setValue1(String value) { value1.set(value); }

    public String getValue2() {
        return value2.get();
    }

    public void setValue2(String value) { value2.set(value); }
}
