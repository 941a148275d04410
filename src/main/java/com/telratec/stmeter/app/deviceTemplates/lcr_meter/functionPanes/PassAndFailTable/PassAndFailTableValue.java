/*
 * Row model for the pass/fail table. The getter names match the property keys "bin", "highLimit",
 * "lowLimit" and "count" that the table columns look up. Values are stored exactly as given, with
 * no conversion.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable;

import javafx.beans.property.SimpleStringProperty;

public class PassAndFailTableValue {

    private final SimpleStringProperty bin;
    private final SimpleStringProperty highLimit;
    private final SimpleStringProperty lowLimit;
    private final SimpleStringProperty count;

    /**
     * The argument order is bin, high, low, count.
     */
    public PassAndFailTableValue(String bin, String highLimit, String lowLimit, String count) {
        this.bin = new SimpleStringProperty(bin);
        this.highLimit = new SimpleStringProperty(highLimit);
        this.lowLimit = new SimpleStringProperty(lowLimit);
        this.count = new SimpleStringProperty(count);
    }

    public String getBin(){
        return bin.get();
    }

    public String getHighLimit(){
        return highLimit.get();
    }

    public String getLowLimit(){
        return lowLimit.get();
    }

    public String getCount(){
        return count.get();
    }

    public void setBin(String bin){
        this.bin.set(bin);
    }

    public void setHighLimit(String highLimit){
        this.highLimit.set(highLimit);
    }

    public void setLowLimit(String lowLimit){
        this.lowLimit.set(lowLimit);
    }

    public void setCount(String count){
        this.count.set(count);
    }

}
