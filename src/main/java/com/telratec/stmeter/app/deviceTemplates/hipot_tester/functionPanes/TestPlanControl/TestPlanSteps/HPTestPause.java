package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps;

import javafx.scene.control.TreeItem;

public class HPTestPause extends TreeItem {

    public TreeItem<String> continueAfter = new TreeItem<>();
    public HPTestPause(String name, String continueAfter)
    {
        setItems(name,continueAfter);


    }
    public void setItems(String name, String continueAfter)
    {
        setValue(name);
        // An edit replaces the old child. An empty continueAfter means no timed resume, so no
        // child is added and the field gets a blank item.
        getChildren().clear();
        this.continueAfter = new TreeItem<>();
        if(!"".equals(continueAfter))
        {
            this.continueAfter=new TreeItem("Continue after: "+continueAfter+" s");
            getChildren().add(this.continueAfter);
        }

    }


}
