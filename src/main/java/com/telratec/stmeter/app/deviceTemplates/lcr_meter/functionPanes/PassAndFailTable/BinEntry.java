/*
 * Table row that holds a bin number, low and high limits and a count as JavaFX string properties.
 * The setters for bin, low and high change decimal commas to dots, but the constructor and
 * setCount keep their input exactly as given.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable;

import javafx.beans.property.SimpleStringProperty;

public class BinEntry {

    private final SimpleStringProperty binNo;
    private final SimpleStringProperty lowLimit;
    private final SimpleStringProperty highLimit;
    private final SimpleStringProperty count;

    /**
     * Values are stored as passed in, and commas are not replaced here.
     */
    public BinEntry(String binNo, String lowLimit, String highLimit, String count) {
        this.binNo = new SimpleStringProperty(binNo);
        this.lowLimit = new SimpleStringProperty(lowLimit);
        this.highLimit = new SimpleStringProperty(highLimit);
        this.count = new SimpleStringProperty(count);
    }

    public String getBinNo() {
        return binNo.get();
    }

    public void setBinNo(String binNo) {
        // Turns "1,5" into "1.5"; passing null throws a NullPointerException.
        this.binNo.set(binNo.replace(',','.'));
    }

    public String getLowLimit() {
        return lowLimit.get();
    }

    public void setLowLimit(String lowLimit) {
        this.lowLimit.set(lowLimit.replace(',','.'));
    }

    public String getHighLimit() {
        return highLimit.get();
    }

    public void setHighLimit(String highLimit) {
        this.highLimit.set(highLimit.replace(',','.'));
    }

    public String getCount() {
        return count.get();
    }

    public void setCount(String count) {
        // The count is stored unchanged, without comma replacement.
        this.count.set(count);
    }

}
