package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps;

import javafx.scene.control.TreeItem;

public class TestProtocolAttribut extends TreeItem {
    public String name;
    public TreeItem<String> standardVal;
    public String inputValue;

    public TestProtocolAttribut(String name, String standardVal) {
        setItems(name, standardVal);
    }

    public void setItems(String name, String standardVal){
        this.setValue(name);
        this.name = name;
        // An empty default leaves standardVal null, which Filename reads as "use inputValue".
        // Children are cleared, so each call shows only the new value.
        this.standardVal = null;
        this.getChildren().clear();
        if(!"".equals(standardVal)) {
            this.standardVal = new TreeItem<String>("Standard value: " + standardVal);
            this.getChildren().add(this.standardVal);
        }
    }

    public void setInputValue(String input){
        inputValue = input;
    }
    public String getInputValue(){
        return inputValue;
    }

    @Override
    public String toString() {
        // String conversion shows the step name only.
        return this.getValue().toString();
    }
}
