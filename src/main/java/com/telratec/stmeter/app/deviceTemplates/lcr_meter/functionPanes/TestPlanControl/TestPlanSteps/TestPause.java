package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps;

import javafx.scene.control.TreeItem;

public class TestPause extends TreeItem {
    public TreeItem<String> continueAfter = new TreeItem<String>();
    public TestPause(String name, String continueAfter ) {
        setItems(name, continueAfter);
    }

    public void setItems(String name, String continueAfter){
        this.setValue(name);
        // An empty value drops an earlier "Continue after" child (the pause then waits for the user).
        this.continueAfter = new TreeItem<String>();
        this.getChildren().clear();
        if(!"".equals(continueAfter)) {
            this.continueAfter = new TreeItem<String>("Continue after: " + continueAfter+ " s");
            this.getChildren().add(this.continueAfter);
        }
    }

}
