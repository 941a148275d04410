package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmPresenter;
import com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls.UnitCalc;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

/**
 * Measurement display of the milliohm meter: the function sent to the meter and the main and
 * secondary reading (R and T for R-T) with their units. The injected instance sits in the
 * template's stack pane; the logging pane shows an instance of its own in a window.
 */
public class MeasDispViewPresenter implements Initializable {

    @FXML
    HBox settingsBox;
    @FXML
    ComboBox<String> cmbFunction;
    @FXML
    Label lblFunc1, lblValue1, lblUnit1, lblFunc2, lblValue2, lblUnit2;

    @Inject
    EventBus eventBus;

    /**
     * Its presenter is taken only when the overlay is needed, after the template has loaded.
     */
    @Inject
    MilliohmView milliohmView;

    /**
     * True until the factor has been read, so the first trigger reads it.
     */
    public boolean waitMultiplicatorChanged = true;
    private int waitMultiplicator = 1;

    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    /**
     * Command code of the shown function, e.g. "RT".
     */
    private volatile String functionStr = "R";
    private volatile Thread fetchThread;
    private boolean reading = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        eventBus.register(this);
        cmbFunction.getItems().addAll(FunctionUtils.getFunctions());
        cmbFunction.setValue(getFunction());
        setFunctionLabels();
        // Also fires when a device reply sets the value; only a function the meter does not
        // have yet is sent.
        cmbFunction.setOnAction(event -> {
            String code = FunctionUtils.getFunctionCommandString(cmbFunction.getValue());
            if (!code.equals(functionStr)) {
                functionStr = code;
                spHandler.sendSerialPort("FUNC " + code);
                setFunctionLabels();
            }
        });
    }

    /**
     * Requests the stored factor for the reply waits (key "waitMultiplicator").
     */
    public void getWaitMultiplicator() {
        waitMultiplicatorChanged = false;
        eventBus.post(new LoadPropertiesEvent("waitMultiplicator", getClass().toString()));
    }

    @Subscribe
    private void receiveStoredParameters(ReturnLoadedPropertiesEvent event) {
        if (event.requester.equals(getClass().toString()) && event.key.equals("waitMultiplicator")) {
            waitMultiplicator = Integer.parseInt(event.value);
        }
    }

    /**
     * Polls for a reply of the meter, up to 15 s times the wait multiplicator.
     *
     * @return the milliseconds waited
     */
    public int waitForResult() {
        int i = 0;
        try {
            for (; spHandler.getValues().isEmpty() && i < 15000 * waitMultiplicator; i++) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Triggers one reading and waits for it. The reply stays in the handler's values.
     */
    public void trigger() {
        spHandler.sendSerialPort("*TRG");
        waitForResult();
    }

    /**
     * One reading, taken on a background thread and shown on the FX thread.
     */
    public void fetchValues() {
        startThread(this::fetchAndShow);
    }

    private void fetchAndShow() {
        trigger();
        if (!spHandler.getValues().isEmpty()) {
            String reply = spHandler.getValues().get(0);
            Platform.runLater(() -> showValues(reply));
        }
    }

    /**
     * Takes readings until stopFetchValues; a newer start ends the older loop.
     */
    public void startFetchValues() {
        // Set before the thread starts, so its loop finds itself the current one.
        Thread thread = new Thread(() -> {
            while (Thread.currentThread() == fetchThread) {
                spHandler.resetValues();
                if (waitMultiplicatorChanged) getWaitMultiplicator();
                fetchAndShow();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        fetchThread = thread;
        thread.start();
    }

    public void stopFetchValues() {
        fetchThread = null;
    }

    private Thread startThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Reads the meter's settings under a blurred "reading" overlay, without blocking the FX thread.
     * Nothing happens while the port is closed or a reading is under way.
     */
    public void initGetParamtersDialog() {
        if (!spHandler.serialPortOpen || reading) {
            return;
        }
        reading = true;
        MilliohmPresenter milliohmPresenter = (MilliohmPresenter) milliohmView.getPresenter();
        VBox overlay = new VBox(10, new ProgressIndicator(),
                new Label(ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView").getString("milliohm_readParams")));
        overlay.setAlignment(Pos.CENTER);
        milliohmPresenter.addToStackPaneGraphics(overlay);
        startThread(() -> {
            getParameters();
            Platform.runLater(() -> {
                milliohmPresenter.removeFromStackPaneGraphics();
                reading = false;
            });
        });
    }

    /**
     * Reads the function from the meter (waits for the reply) and shows it.
     */
    public void getParameters() {
        spHandler.resetValues();
        spHandler.sendSerialPort("FUNC?");
        waitForResult();
        if (!spHandler.getValues().isEmpty() && FunctionUtils.getFunctionDispString(spHandler.getValues().get(0)) != null) {
            functionStr = spHandler.getValues().get(0);
            Platform.runLater(() -> {
                cmbFunction.setValue(getFunction());
                setFunctionLabels();
            });
        }
        spHandler.resetValues();
    }

    /**
     * Names the value rows after the function and empties the values.
     */
    private void setFunctionLabels() {
        String[] functions = FunctionUtils.getFunctions(functionStr);
        lblFunc1.setText(functions[0]);
        lblFunc2.setText(functions[1]);
        for (Label label : new Label[]{lblValue1, lblUnit1, lblValue2, lblUnit2}) {
            label.setText("");
        }
    }

    /**
     * Shows the reading "R", "R,T" or "T" with prefixed units; temperatures keep plain °C (a prefix
     * would turn 0.5 °C into 500 m°C).
     */
    private void showValues(String reply) {
        String[] values = reply.split(",");
        String[] units = FunctionUtils.getUnits(functionStr);
        Label[] valueLabels = {lblValue1, lblValue2};
        Label[] unitLabels = {lblUnit1, lblUnit2};
        for (int i = 0; i < values.length && i < 2 && !units[i].isEmpty(); i++) {
            String[] valueAndUnit = UnitCalc.calcVal(values[i], !units[i].equals("\u00b0C"), units[i]);
            valueLabels[i].setText(valueAndUnit[0]);
            unitLabels[i].setText(valueAndUnit[1]);
        }
    }

    /**
     * Shows the reply in the handler's values, if any.
     *
     * @param consume whether the reply is removed afterwards; false leaves it to the log table
     */
    public void readAndSetMeasDispValues(boolean consume) {
        if (!spHandler.getValues().isEmpty()) {
            showValues(spHandler.getValues().get(0));
            if (consume) {
                spHandler.resetValues();
            }
        }
    }

    /**
     * Shows the given view (an instance of its own) in a window; closing the window unselects the
     * toggle, whose listener then closes it.
     */
    public Stage openInWindow(MeasDispView view, ToggleSwitch toggle) {
        view.openInWindow(false);
        view.getStage().setOnCloseRequest(event -> toggle.setSelected(false));
        return view.getStage();
    }

    /**
     * The window was closed with its pane: the next opening starts without old readings.
     */
    public void setWasClosed() {
        setFunctionLabels();
    }

    public void disableSettings() {
        settingsBox.setDisable(true);
    }

    public void enableSettings() {
        settingsBox.setDisable(false);
    }

    /**
     * @return the display name of the function, e.g. "R-T"
     */
    public String getFunction() {
        return FunctionUtils.getFunctionDispString(functionStr);
    }
}
