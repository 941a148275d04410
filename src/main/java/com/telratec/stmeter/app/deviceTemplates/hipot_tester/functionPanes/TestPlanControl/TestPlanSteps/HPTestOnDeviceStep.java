/*
 * Tree node for one hipot test step on the device. The node shows the step name, and its children
 * show the function, timing, voltage, limits and repeat flag, plus frequency for AC and an
 * optional channel. Both constructors delegate to setItems, which rebuilds the children, and a
 * separate counter tracks repeats.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps;

import javafx.scene.control.TreeItem;

public class HPTestOnDeviceStep extends TreeItem {
    public TreeItem<String> function, time, rise, fall, voltage, highLimit, lowLimit, frequency, repeat, channel ;
    /**
     * Starts at 0 and is changed only by incrementNrOfRepeats. setItems leaves it untouched, so an
     * edit does not reset it.
     */
    private int nrOfRepeates = 0;
    public HPTestOnDeviceStep(String name, String function, String time, String rise, String fall, String voltage, String high, String low, String frequency, boolean repeat)
    {
        setItems(name,function,time,rise,fall,voltage,high,low,frequency,repeat);

    }
    public HPTestOnDeviceStep(String name, String function, String time, String rise, String fall, String voltage, String high, String low, String frequency, boolean repeat, String channel)
    {
        setItems(name,function,time,rise,fall,voltage,high,low,frequency,repeat,channel);

    }

    public int getNrOfRepeates() {
        return nrOfRepeates;
    }

    public void incrementNrOfRepeats() {
        nrOfRepeates++;
    }

    public void setItems(String name, String function, String time, String rise, String fall, String voltage, String high, String low, String frequency, boolean repeat)
    {
        setValue(name);
        this.function = new TreeItem("Function: "+function);
        this.time = new TreeItem("Time: "+time);
        this.rise = new TreeItem("Rise: "+rise);
        this.fall = new TreeItem("Fall: "+fall);
        this.voltage = new TreeItem("Voltage: "+voltage);
        this.highLimit = new TreeItem("High Limit: "+high);
        this.lowLimit = new TreeItem("Low Limit: "+low);
        this.frequency = new TreeItem("Frequency: "+frequency);
        this.repeat = new TreeItem("Repeat until passed: "+repeat);

        // Clearing first lets setItems run again after an edit without doubling the children, and
        // the fields then point at the new items. The frequency item is built even when it is not
        // shown.
        getChildren().clear();
        // frequency is only shown for AC tests
        if("AC".equals(function))
        {
            // The match is case-sensitive and null-safe: "AC" gives nine children, and any other
            // function gives eight.
            getChildren().addAll(this.function,this.time,this.rise,this.fall,this.voltage,this.highLimit,this.lowLimit,this.frequency, this.repeat);
        }
        else
            getChildren().addAll(this.function,this.time,this.rise,this.fall,this.voltage,this.highLimit,this.lowLimit,this.repeat);
    }
    public void setItems(String name, String function, String time, String rise, String fall, String voltage, String high, String low, String frequency, boolean repeat, String channel)
    {
        // The channel item is added after the base rebuild, so it is always the last child: the
        // tenth for AC and the ninth otherwise.
        setItems(name,function,time,rise,fall,voltage,high,low,frequency,repeat);
        this.channel =new TreeItem("Channel: "+channel);
        getChildren().add(this.channel);
    }
}
