package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable;

import javafx.beans.property.SimpleStringProperty;

/**
 * Row model for the comparator table. Every field is a string property, so each column holds
 * preformatted text and nothing here parses numbers.
 */
public class IncrementalComparatorTableValue {

    private final SimpleStringProperty measType;

    private final SimpleStringProperty serialNum;

    private final SimpleStringProperty value1;

    private final SimpleStringProperty value2;

    private final SimpleStringProperty highLimit;

    private final SimpleStringProperty lowLimit;

    private final SimpleStringProperty result;

    /**
     * Arguments are positional and map onto fields in this order. Swapping value1 and value2, or
     * the two limits, silently mislabels columns.
     */
    public IncrementalComparatorTableValue(String measType, String serialNum, String value1, String value2, String highLimit, String lowLimit, String result) {
        this.measType = new SimpleStringProperty(measType);
        this.serialNum = new SimpleStringProperty(serialNum);
        this.value1 = new SimpleStringProperty(value1);
        this.value2 = new SimpleStringProperty(value2);
        this.highLimit = new SimpleStringProperty(highLimit);
        this.lowLimit = new SimpleStringProperty(lowLimit);
        this.result = new SimpleStringProperty(result);
    }

    /**
     * @return the measType
     */
    public String getMeasType() {
        // The table's PropertyValueFactory names resolve to getters like this one. Renaming a
        // getter empties its column without any error.
        return measType.get();
    }

    /**
     * @param value set measType
     */
    public void setMeasType(String value) {
        measType.set(value);
    }

    /**
     * @return the serialNum
     */
    public String getSerialNum() {
        return serialNum.get();
    }

    /**
     * @param value the serialNum to set
     */
    public void setSerialNum(String value) {
        serialNum.set(value);
    }

    /**
     * @return the value1
     */
    public String getValue1() {
        return value1.get();
    }

    /**
     * @param value the value1 to set
     */
    public void setValue1(String value) {
        this.value1.set(value);
    }

    /**
     * @return the value2
     */
    public String getValue2() {
        return value2.get();
    }

    /**
     * @param value the value2 to set
     */
    public void setValue2(String value) {
        this.value2.set(value);
    }

    /**
     * @return the highLimit
     */
    public String getHighLimit() {
        return highLimit.get();
    }

    /**
     * @param value the highLimit to set
     */
    public void setHighLimit(String value) {
        this.highLimit.set(value);
    }

    /**
     * @return the lowLimit
     */
    public String getLowLimit() {
        return lowLimit.get();
    }

    /**
     * @param value the lowLimit to set
     */
    public void setLowLimit(String value) {
        this.lowLimit.set(value);
    }

    /**
     * @return the result
     */
    public String getResult() {
        return result.get();
    }

    /**
     * @param value the result to set
     */
    public void setResult(String value) {
        this.result.set(value);
    }
}
