/*
 * Holds a barcode field's name and its start and stop indexes as JavaFX string properties, read
 * and set through plain getters and setters.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog;

import javafx.beans.property.SimpleStringProperty;

public class HPBarcodeField {
    private SimpleStringProperty name;
    private SimpleStringProperty startIndex;
    private SimpleStringProperty stopIndex;

    public HPBarcodeField(String name, String startIndex, String stopIndex) {
        this.name = new SimpleStringProperty(name);
        this.startIndex = new SimpleStringProperty(startIndex);
        // Only the constructor cuts the stop index at the first ": ". For example, "12: serial"
        // becomes "12", and text without that separator is kept whole. setStopIndex stores its
        // argument unchanged.
        this.stopIndex = new SimpleStringProperty(stopIndex.split(": ")[0]);
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public String getStartIndex() {
        return startIndex.get();
    }

    public void setStartIndex(String startIndex) {
        this.startIndex.set(startIndex);
    }

    public String getStopIndex() {
        return stopIndex.get();
    }

    public void setStopIndex(String stopIndex) {
        this.stopIndex.set(stopIndex);
    }
}
