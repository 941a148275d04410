/*
 * Represents one measurement step of a test plan as a tree node whose label is the step name and
 * whose children show each setting as labelled text. The constructor and later edits both build
 * the display through setItems. A separate counter records how often the step has been repeated.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps;

import javafx.scene.control.TreeItem;

public class TestOnDeviceStep extends TreeItem {
    public TreeItem<String> function;
    public TreeItem<String> swap;
    public TreeItem<String> time;
    public TreeItem<String> highLimit;
    public TreeItem<String> lowLimit;
    public TreeItem<String> frequency;
    public TreeItem<String> speed;
    public TreeItem<String> repeat;
    /**
     * Counts repeats of this step. setItems does not reset it, so an edited step keeps its count.
     */
    private int nrOfRepeates = 0;

    public TestOnDeviceStep(String name, String function, boolean swap, String time, String highLimit, String lowLimit, String frequency, String speed, boolean repeat) {
        setItems(name, function, swap, time, highLimit, lowLimit, frequency, speed, repeat);
    }
    /**
     * Children are cleared before they are added again, so calling this again replaces the display
     * instead of appending to it. They are shown in the order function, swap, time, high limit,
     * low limit, frequency, speed, repeat, and booleans print as true or false, e.g. "Swap: true".
     */
    public void setItems(String name, String function, boolean swap, String time, String highLimit, String lowLimit, String frequency, String speed, boolean repeat){
        this.setValue(name);
        this.function   = new TreeItem<String>("Function: "+function);
        this.swap  = new TreeItem<String>("Swap: "+swap);
        this.highLimit  = new TreeItem<String>("High Limit: "+highLimit);
        this.lowLimit  = new TreeItem<String>("Low Limit: "+lowLimit);
        this.frequency  = new TreeItem<String>("Frequency: "+frequency);
        this.speed      = new TreeItem<String>("Speed: "+speed);
        this.time       = new TreeItem<String>("Time: "+time);
        this.repeat     = new TreeItem<String>("Repeat until passed: "+repeat);
        this.getChildren().clear();
        this.getChildren().addAll(this.function,this.swap, this.time, this.highLimit, this.lowLimit, this.frequency, this.speed, this.repeat);
    }

    public int getNrOfRepeates(){
        return this.nrOfRepeates;
    }
    public void incrementNrOfRepeats(){
        this.nrOfRepeates++;
    }

}
