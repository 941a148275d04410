/*
 * Fills in the hooks of SweepControlPresenter for a frequency sweep: the list control, a default
 * list, the settings prefix, a limit check against the selected meter and the FREQ command sent at
 * each step.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.FrequencySweepControl;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.SweepControlPresenter;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.devices.deviceSpecs.DeviceSpec;
import com.telratec.stmeter.devices.deviceSpecs.DeviceSpecs;
import com.telratec.stmeter.devices.deviceSpecs.lcr.DeviceSpecLCR;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.ListView;

/**
 * Controller of the frequency sweep pane: measures once at each listed test frequency.
 */
public class FrequencySweepControlPresenter extends SweepControlPresenter {
    @FXML
    ListView<String> listFrequencies;

    @Override
    protected ListView<String> listValues() {
        return listFrequencies;
    }

    @Override
    protected List<String> defaultValues() {
        // Default list in Hz, from 100 Hz to 100 kHz in decade steps.
        return List.of("100", "1000", "10000", "100000");
    }

    @Override
    protected String propertyPrefix() {
        return "freqSweep";
    }

    /**
     * Refuses frequencies above the selected meter's highest one.
     */
    @Override
    protected String refuseValue(double value) {
        // If the selected device has no entry in the map, or its spec is not a DeviceSpecLCR, the
        // instanceof test fails and nothing is refused.
        DeviceSpec spec = DeviceSpecs.deviceSpecMap.get(MainPresenter.getSelectedDeviceName());
        if (spec instanceof DeviceSpecLCR && value > ((DeviceSpecLCR) spec).getMaxFrq()) {
            return "The " + MainPresenter.getSelectedDeviceName() + " measures up to " + ((DeviceSpecLCR) spec).getMaxFrq() + " Hz.";
        }
        return null;
    }

    @Override
    protected void setValue(double value) throws Exception {
        // The double goes out as Java prints it, so 1000 is sent as "FREQ 1000.0"; the pause
        // follows before the step continues.
        spHandler.sendSerialPort("FREQ " + value);
        Thread.sleep(100);
    }
}
