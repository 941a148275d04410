package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LoggingControl;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableControlPresenter;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.DoubleConsumer;

import javafx.fxml.FXML;
import javafx.scene.control.Spinner;

/**
 * Controller of the logging pane: triggers the meter every interval and logs each reading with
 * its time into the log table until stopped.
 */
public class LoggingControlPresenter extends LogTableControlPresenter {
    @FXML
    Spinner<Double> spInterval;

    private double interval;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        super.initialize(url, rb);
        spInterval.valueProperty().addListener((obs, oldVal, newVal) -> storeParameter("spInterval", newVal + ""));
        requestStoredParameter("spInterval");
    }

    @Override
    protected String propertyPrefix() {
        return "logging";
    }

    @Override
    protected void setStoredParameter(String name, String value) {
        super.setStoredParameter(name, value);
        if (name.equals("spInterval")) {
            spInterval.getValueFactory().setValue(Double.valueOf(value));
        }
    }

    @FXML
    @Override
    protected void startLogging() {
        interval = spInterval.getValue();
        super.startLogging();
    }

    /**
     * Row i is triggered i intervals after the start and shows that time in seconds.
     */
    @Override
    protected void run(DoubleConsumer progress) throws Exception {
        long start = System.nanoTime();
        for (int i = 0; enabled; i++) {
            fetchValues(UnitCalc.round(i * interval, 3));
            long wait = start + (long) ((i + 1) * interval * 1e9) - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1000000);
            }
        }
    }
}
