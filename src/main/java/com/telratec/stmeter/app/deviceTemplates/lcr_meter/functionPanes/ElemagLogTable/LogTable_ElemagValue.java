/*
 * Holds one log table row as four JavaFX string properties: the S/N, a time text called modus, and
 * two reading texts. The presenter creates one row per reading. Its table columns read serialNum,
 * value1 and value2 through PropertyValueFactory, and the exports use the getters. modus is shown
 * in no column and is not exported.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable;

import javafx.beans.property.SimpleStringProperty;

public class LogTable_ElemagValue{
    
    /**
     * The property references are final; the setters change a property's value, never the property
     * object.
     */
    private final SimpleStringProperty serialNum;
    private final SimpleStringProperty modus;
    private final SimpleStringProperty value1;
    private final SimpleStringProperty value2;

    public LogTable_ElemagValue(String serialNum, String modus, String value1, String value2) {
        this.serialNum = new SimpleStringProperty(serialNum);
        this.modus = new SimpleStringProperty(modus);
        this.value1 = new SimpleStringProperty(value1);
        this.value2 = new SimpleStringProperty(value2);
    }

    public String getSerialNum() {
        return serialNum.get();
    }
    
    public String getModus() {
        return modus.get();
    }

    public String getValue1() {
        return value1.get();
    }

    public String getValue2() {
        return value2.get();
    }    

    public void setSerialNum(String str) {
        serialNum.set(str);
    }
    
    public void setModus(String str) {
        modus.set(str);
    }

    public void setValue1(String str) {
        value1.set(str);
    }
    
    public void setValue2(String str) {
        value2.set(str);
    }
}
