package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;
import java.util.function.DoubleConsumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

/**
 * What the logging, frequency sweep and bias sweep panes share: start, stop and clear, the
 * measurement display window, one trigger and read per row into the log table on a background
 * task, saving, and the connection state. Subclasses say what a run steps through.
 */
public abstract class LogTableControlPresenter implements Initializable {
    @FXML
    protected Button btnStart, btnStop, btnClear;
    @FXML
    protected ProgressIndicator pgInd;
    @FXML
    protected CheckBox chbUnitHeaders;
    @FXML
    protected ToggleSwitch tglSwMeasDisp;
    @FXML
    protected TitledPane titledPane;
    @FXML
    protected HBox btnBox;

    private MeasDispView measDispView = new MeasDispView();
    protected MeasDispViewPresenter measDispViewPresenter = (MeasDispViewPresenter) measDispView.getPresenter();

    @Inject
    protected EventBus eventBus;

    @Inject
    LogTableView logTableView;

    protected LogTableViewPresenter logTableViewPresenter;

    protected SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    protected volatile boolean enabled = false;
    private Stage stageMeasDisp;
    private String functionStr = "cpd";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        logTableViewPresenter = (LogTableViewPresenter) logTableView.getPresenter();
        // Registered before requestStoredParameters posts, so the stored-value reply reaches it.
        eventBus.register(this);

        btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));
        btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
        btnStop.setDisable(true);
        btnClear.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/clear.png"))));
        btnClear.setDisable(true);

        tglSwMeasDisp.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                stageMeasDisp = measDispViewPresenter.openInWindow(measDispView, tglSwMeasDisp);
            } else if (stageMeasDisp != null && stageMeasDisp.isShowing()) {
                stageMeasDisp.close();
            }
        });
        // Collapsing closes the window; expanding opens it again.
        titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
            if (!isNowExpanded) {
                tglSwMeasDisp.setSelected(false);
                if (stageMeasDisp != null) {
                    measDispViewPresenter.setWasClosed();
                }
            } else {
                tglSwMeasDisp.fire();
            }
        });
        // The connection events enable and disable the buttons later on.
        btnBox.setDisable(!spHandler.serialPortOpen);

        chbUnitHeaders.setOnAction(event -> storeParameter("chbUnitHeaders", chbUnitHeaders.isSelected() + ""));
        requestStoredParameter("chbUnitHeaders");
    }

    /**
     * Settings are stored under the pane's prefix, e.g. "logging_chbUnitHeaders".
     */
    protected abstract String propertyPrefix();

    protected void storeParameter(String name, String value) {
        eventBus.post(new StorePropertiesEvent(propertyPrefix() + "_" + name, value));
    }

    protected void requestStoredParameter(String name) {
        eventBus.post(new LoadPropertiesEvent(propertyPrefix() + "_" + name, getClass().toString()));
    }

    @Subscribe
    private void receiveStoredParameters(ReturnLoadedPropertiesEvent event) {
        if (event.requester.equals(getClass().toString()) && event.key.startsWith(propertyPrefix() + "_")) {
            setStoredParameter(event.key.substring(propertyPrefix().length() + 1), event.value);
        }
    }

    protected void setStoredParameter(String name, String value) {
        if (name.equals("chbUnitHeaders")) {
            chbUnitHeaders.setSelected(Boolean.parseBoolean(value));
        }
    }

    /**
     * The run on the task thread: calls fetchValues once per row until it is done or stopLogging
     * cleared enabled. progress takes the done fraction; without it the indicator spins.
     */
    protected abstract void run(DoubleConsumer progress) throws Exception;

    /**
     * Called on the task thread after each run, stopped or not.
     */
    protected void finishRun() {
    }

    @FXML
    protected void startLogging() {
        // Existing rows bring up the clear question; answering No appends the new rows.
        if (!logTableViewPresenter.getTableValues().isEmpty()) {
            clearTableView();
        }
        // The meter's settings of this run, for the first line of a saved table.
        measDispViewPresenter.getParameters();
        spHandler.sendSerialPort("DISP:PAGE MEAS");
        logTableViewPresenter.setNoUnitHeader(!chbUnitHeaders.isSelected());
        spHandler.sendSerialPort("TRIG:SOUR BUS");
        enabled = true;

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                try {
                    // The function query waits for the meter here, off the FX thread.
                    logTableViewPresenter.setMeasDispFunctionAndUnits();
                    functionStr = logTableViewPresenter.getFunctionStr();
                    LogTableControlPresenter.this.run(done -> updateProgress(done, 1));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                spHandler.sendSerialPort("TRIG:SOUR INT");
                finishRun();
                updateProgress(1, 1);
                return null;
            }
        };
        task.setOnSucceeded(event -> endLogging());
        // Stays bound until clearTableView unbinds it.
        pgInd.progressProperty().bind(task.progressProperty());
        btnStart.setDisable(true);
        btnStop.setDisable(false);
        btnClear.setDisable(true);
        tglSwMeasDisp.setDisable(true);
        chbUnitHeaders.setDisable(true);
        measDispViewPresenter.disableSettings();

        Thread fetchThread = new Thread(task);
        // Daemon, so a running task does not keep the JVM alive on exit.
        fetchThread.setDaemon(true);
        fetchThread.start();
    }

    /**
     * Ends the run after its current row; the task then restores internal triggering.
     */
    @FXML
    public void stopLogging() {
        enabled = false;
        btnStop.setDisable(true);
    }

    private void endLogging() {
        enabled = false;
        btnStart.setDisable(false);
        btnStop.setDisable(true);
        btnClear.setDisable(false);
        tglSwMeasDisp.setDisable(false);
        btnStart.requestFocus();
    }

    @FXML
    protected void clearTableView() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Table and Charts?", ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult() == ButtonType.YES) {
            logTableViewPresenter.clearTableView();
            btnClear.setDisable(true);
        }
        pgInd.progressProperty().unbind();
        pgInd.setProgress(0);
        chbUnitHeaders.setDisable(false);
        measDispViewPresenter.enableSettings();
    }

    /**
     * Triggers one measurement, waits up to about 15 s for the reply and adds it as a row with
     * modValue in the first column. Runs on the task thread and returns once the row is in.
     */
    protected void fetchValues(double modValue) throws Exception {
        spHandler.resetValues();
        // ST2826 always uses TRIG then FETC?; the others only for the L2A/L2B functions.
        if (MainPresenter.getSelectedDeviceName().equals("ST2826")) {
            spHandler.sendSerialPort("TRIG");
            Thread.sleep(100);
            spHandler.sendSerialPort("FETC?");
        } else if (functionStr.contains("lan") || functionStr.contains("lbn") || functionStr.contains("latn") || functionStr.contains("lbtn")) {
            spHandler.sendSerialPort("TRIG");
            Thread.sleep(100);
            // Only the FETC? reply is read.
            spHandler.getValues().clear();
            Thread.sleep(200);
            spHandler.sendSerialPort("FETC?");
        } else {
            spHandler.sendSerialPort("*TRG");
        }
        for (int i = 0; spHandler.getValues().size() == 0 && i < 1500; i++) {
            Thread.sleep(10);
        }
        FutureTask<Void> show = new FutureTask<>(() -> {
            if (stageMeasDisp != null && stageMeasDisp.isShowing()) {
                measDispViewPresenter.readAndSetMeasDispValues(false);
            }
            logTableViewPresenter.readAndSetTableValues(modValue, false);
        }, null);
        Platform.runLater(show);
        show.get();
    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // Only the expanded pane of a shown page saves.
        if (titledPane.isExpanded() && titledPane.getScene() != null && titledPane.getScene().getWindow() != null) {
            logTableViewPresenter.showSaveDialog(measDispViewPresenter);
        }
    }

    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        btnBox.setDisable(false);
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        btnBox.setDisable(true);
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        chbUnitHeaders.setText(bundle.getString("unitHeaders"));
        tglSwMeasDisp.setText(bundle.getString("measDisp"));
    }
}
