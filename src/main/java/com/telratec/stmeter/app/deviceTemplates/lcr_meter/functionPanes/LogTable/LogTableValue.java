/*
 * Holds one log-table row as three JavaFX string properties: a mode label and two values. Each
 * getter returns its property's current text and each setter replaces it. The fields are final, so
 * a row keeps the same property objects for its whole life, and they are never handed out.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable;

import javafx.beans.property.SimpleStringProperty;

public class LogTableValue {
    private final SimpleStringProperty modus;
    private final SimpleStringProperty value1;
    private final SimpleStringProperty value2;
    
    public LogTableValue(String modus, String value1, String value2) {
        this.modus = new SimpleStringProperty(modus);
        this.value1 = new SimpleStringProperty(value1);
        this.value2 = new SimpleStringProperty(value2);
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
    
    public void setModus(String value) {
        modus.set(value);
    }
    
    public void setValue1(String value) {
        value1.set(value);
    }
    
    public void setValue2(String value) {
        value2.set(value);
    }
}
