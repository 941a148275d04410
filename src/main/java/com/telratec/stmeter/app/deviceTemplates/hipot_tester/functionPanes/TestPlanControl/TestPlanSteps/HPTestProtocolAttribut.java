/*
 * Tree node for a protocol field step. The node shows the field name and an optional child shows
 * its standard value, while the typed value is kept separately in inputValue and does not appear
 * in the tree.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps;

import javafx.scene.control.TreeItem;

public class HPTestProtocolAttribut extends TreeItem {
    public String name, inputValue;
    public TreeItem<String> standardVal;
    public HPTestProtocolAttribut(String name, String standardVal)
    {

        setItems(name,standardVal);
    }
    public void setInputValue(String input)
    {
        this.inputValue=input;
    }
    public String getInputValue()
    {
        return this.inputValue;
    }
    @Override
    public String toString(){
        return this.getValue().toString();
    }

    public void setItems(String name, String standardVal)
    {
        // The node value and name are both set to the name, so toString returns it.
        setValue(name);
        this.name=name;
        // An edit replaces the old child. An empty standard value creates no child item and
        // leaves standardVal null.
        getChildren().clear();
        this.standardVal=null;
        if(!"".equals(standardVal))
        {
            this.standardVal=new TreeItem("Standard value: "+standardVal);
            getChildren().add(this.standardVal);

        }

    }

}
