/*
 * Holds one row of the hipot test plan table as string properties (number, name, function, max and
 * min value, result, max voltage) plus a growing list of measurement samples for that row. The
 * setters change the properties in place, and addMeasVal appends samples whose times add up along
 * the list.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan;

import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.graph.MeasVal;

import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;

public class HPTestPlanTableValue {
    private final SimpleStringProperty no;
    private final SimpleStringProperty name;
    private final SimpleStringProperty function;
    private final SimpleStringProperty maxValue;
    private final SimpleStringProperty minValue;
    private final SimpleStringProperty maxVoltage;
    private final SimpleStringProperty result;
    /**
     * Samples are kept in the order they were added. getMeasVals hands out this same list, so the
     * chart sees it and can change it directly.
     */
    private ArrayList<MeasVal> measVals = new ArrayList<>();

    /**
     * The result argument comes before maxVoltage, unlike the field order, so callers must pass
     * the last two values in that order.
     */
    public HPTestPlanTableValue(String no, String name, String function, String maxValue, String minValue, String result, String maxVoltage) {
        this.no = new SimpleStringProperty(no);
        this.name = new SimpleStringProperty(name);
        this.function = new SimpleStringProperty(function);
        this.maxValue = new SimpleStringProperty(maxValue);
        this.minValue = new SimpleStringProperty(minValue);
        this.result = new SimpleStringProperty(result);
        this.maxVoltage = new SimpleStringProperty(maxVoltage);
    }

    public String getNo() {
        return no.get();
    }

    public String getName() {
        return name.get();
    }

    public String getFunction() {
        return function.get();
    }

    public String getMaxValue() {
        return maxValue.get();
    }

    public String getMinValue() {
        return minValue.get();
    }

    public String getResult() {
        return result.get();
    }

    public void setNo(String value) {
        no.set(value);
    }

    public void setName(String value) {
        name.set(value);
    }

    public void setFunction(String value) {
        function.set(value);
    }

    public void setMaxValue(String value) {
        maxValue.set(value);
    }

    public void setMinValue(String value) {
        minValue.set(value);
    }

    public void setResult(String value) {
        result.set(value);
    }
    public void setMaxVoltage(String value) {
        maxVoltage.set(value);
    }

    public String getMaxVoltage() {
        return maxVoltage.get();
    }

    public ArrayList<MeasVal> getMeasVals() {
        return measVals;
    }


    /**
     * The time passed in is a step from the previous sample, and the stored time is the running
     * total. For example, adding steps of 0.5, 0.5 and 1.0 stores times 0.5, 1.0 and 2.0. The
     * first sample keeps its time as given.
     */
    public void addMeasVal(double time, int voltage, double current) {
        if(measVals.size() > 0) {
            time += measVals.get(measVals.size() - 1).getTime();
        }
        measVals.add(new MeasVal(time, voltage, current));
    }
}
