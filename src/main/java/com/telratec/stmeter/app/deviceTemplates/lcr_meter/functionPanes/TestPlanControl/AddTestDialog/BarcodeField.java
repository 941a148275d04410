/*
 * Value holder for a barcode field: a name plus start and stop indices, all kept as string
 * properties behind plain getters and setters.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog;

import javafx.beans.property.SimpleStringProperty;

public class BarcodeField {

    private SimpleStringProperty name;
    private SimpleStringProperty startIndex;
    private SimpleStringProperty stopIndex;

    /**
     * The indices stay strings and are neither parsed nor range-checked here.
     */
    public BarcodeField(String name, String startIndex, String stopIndex){
        this.name = new SimpleStringProperty(name);
        this.startIndex = new SimpleStringProperty(startIndex);
        this.stopIndex = new SimpleStringProperty(stopIndex);
    }

    public String getName(){
        return name.get();
    }
    public void setName(String name){
        this.name.set(name);
    }

    public String getStartIndex() {
        return startIndex.get();
    }
    public void setStartIndex(String startIndex){
        this.startIndex.set(startIndex);
    }

    public String getStopIndex() {
        return stopIndex.get();
    }
    public void setStopIndex(String stopIndex){
        this.stopIndex.set(stopIndex);
    }

}
