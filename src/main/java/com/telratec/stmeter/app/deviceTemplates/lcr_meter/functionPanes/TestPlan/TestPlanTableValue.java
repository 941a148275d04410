/*
 * Holds one row of the test plan table as six string properties: row number, test name, measuring
 * function, max value, min value and result. The presenter's columns read them through the getters
 * by property name. The class has no xxxProperty() accessors, so the table does not observe later
 * setter calls and must be refreshed to show them.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan;

import javafx.beans.property.SimpleStringProperty;

public class TestPlanTableValue {

    private final SimpleStringProperty no;
    private final SimpleStringProperty name;
    private final SimpleStringProperty function;
    private final SimpleStringProperty maxValue;
    private final SimpleStringProperty minValue;
    private final SimpleStringProperty result;


    /**
     * Values are stored as given, with no parsing or checking; the presenter passes "-" or an
     * empty string for fields not yet known.
     */
    public TestPlanTableValue(String no_, String name_, String function_, String maxValue_, String minValue_, String result_){
        no = new SimpleStringProperty(no_);
        name = new SimpleStringProperty(name_);
        function = new SimpleStringProperty(function_);
        maxValue = new SimpleStringProperty(maxValue_);
        minValue = new SimpleStringProperty(minValue_);
        result = new SimpleStringProperty(result_);

    }

    public String getNo(){return no.get(); }
    public String getName(){return name.get(); }
    public String getFunction(){return function.get(); }
    public String getMaxValue(){ return maxValue.get();}
    public String getMinValue(){ return minValue.get();}
    public String getResult(){ return result.get();}

    public void setNo(String value){
        no.set(value);
    }

    public void setName(String value){
        name.set(value);
    }

    public void setFunction(String value){
        function.set(value);
    }

    public void setMaxValue(String value){ maxValue.set(value); }

    public void setMinValue(String value){ minValue.set(value); }

    public void setResult(String value){ result.set(value); }
}
