/*
 * One table row holding a bias current and its measured value as strings in JavaFX properties. The
 * table's PropertyValueFactory and the CSV export both read them through these getter names.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias;

import javafx.beans.property.SimpleStringProperty;

public class DCBiasTableValue {
    private final SimpleStringProperty current;
    private final SimpleStringProperty inductance;

    public DCBiasTableValue(String current, String inductance) {
        this.current = new SimpleStringProperty(current);
        this.inductance = new SimpleStringProperty(inductance);
    }

    public String getCurrent() {
        return current.get();
    }

    public void setCurrent(String value) {
        current.set(value);
    }

    public String getInductance() {
        return inductance.get();
    }

    public void setInductance(String value) {
        inductance.set(value);
    }

}
