package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.BiasVoltageSweep;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.SweepControlPresenter;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.ListView;

/**
 * Controller of the bias voltage sweep pane: measures once at each listed internal bias voltage
 * of the meter and switches the bias off when the sweep ends or is stopped.
 */
public class BIASSweepControlPresenter extends SweepControlPresenter {
    @FXML
    ListView<String> listBIASValues;

    @Override
    protected ListView<String> listValues() {
        return listBIASValues;
    }

    @Override
    protected List<String> defaultValues() {
        return List.of("0", "1", "2");
    }

    @Override
    protected String propertyPrefix() {
        return "biasSweep";
    }

    @Override
    protected void setValue(double value) throws Exception {
        spHandler.sendSerialPort("BIAS:VOLT " + value);
        spHandler.sendSerialPort("BIAS:STAT ON");
        Thread.sleep(100);
    }

    @Override
    protected void finishRun() {
        spHandler.sendSerialPort("BIAS:STAT OFF");
    }
}
