/*
 * Runs timed logging of milliohm meter readings. Start reads the meter's function, names the log
 * table's columns after it, switches the meter to bus triggering and starts a daemon task that
 * triggers one reading per interval. Each reply goes on the FX thread first to the display window,
 * if it is showing, and then to the table, which consumes it. Stop clears the task field, which
 * ends the loop, and returns the meter to internal triggering. The pane also persists the
 * unit-header checkbox through property events and follows the serial connection state.
 */
package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LoggingControl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.LogTableView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.LogTableViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispViewPresenter;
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

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

/**
 * Controller for the milliohm logging pane. Until Stop it triggers a reading every interval on a
 * background task and feeds the log table and the optional measurement display window.
 */
public class LoggingControlPresenter implements Initializable {
    @FXML
    Button btnStart, btnStop, btnClear;
    @FXML
    Spinner<Double> spInterval;
    @FXML
    ProgressIndicator pgInd;
    @FXML
    CheckBox chbUnitHeaders;
    @FXML
    ToggleSwitch tglSwMeasDisp;
    @FXML
    TitledPane titledPane;
    @FXML
    HBox btnBox;

    private MeasDispView measDispView = new MeasDispView();
    /**
     * The same display view and presenter are reused for every window this pane opens.
     */
    private MeasDispViewPresenter measDispViewPresenter = (MeasDispViewPresenter) this.measDispView.getPresenter();

    @Inject
    EventBus eventBus;

    @Inject
    LogTableView logTableView;

    LogTableViewPresenter logTableViewPresenter;

    /**
     * Taken with the same index 0 as the table and display presenters, so all three read and reset
     * one reply list.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    /**
     * The running logging task; Stop clears it, which ends the task's loop.
     */
    private volatile Task<Boolean> loggingTask;
    /**
     * Null until the switch first opens the window; the reference is kept after the window closes.
     */
    Stage stageMeasDisp;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        logTableViewPresenter = (LogTableViewPresenter) this.logTableView.getPresenter();
        // Registration lets the @Subscribe methods below receive save, connection, language and
        // property events.
        eventBus.register(this);

        btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));
        btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
        btnStop.setDisable(true);
        btnClear.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/clear.png"))));
        btnClear.setDisable(true);
        // Interval from 0.5 s to 3600 s, 1 s by default, in 0.5 s steps.
        spInterval.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.5, 3600, 1, 0.5));

        // The window closes when the switch goes off while it is showing, and opens when the
        // switch goes on.
        this.tglSwMeasDisp.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal && this.stageMeasDisp.isShowing()) {
                this.stageMeasDisp.close();
            } else if (newVal) {
                // Each opening reuses measDispView and its presenter, so the window shows the
                // function last read from the meter.
                this.stageMeasDisp = measDispViewPresenter.openInWindow(this.measDispView, this.tglSwMeasDisp);
            }
        });

        // Collapsing unselects the switch and closes the window. Expanding fires the switch.
        this.titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
            if (!isNowExpanded) {
                if (this.stageMeasDisp != null) {
                    this.tglSwMeasDisp.setSelected(false);
                    this.stageMeasDisp.close();
                    this.measDispViewPresenter.setWasClosed();
                }
            } else {
                // fire() acts like a click on the switch, so the selection listener above opens
                // the window.
                this.tglSwMeasDisp.fire();
            }
        });
        // The port is checked once on the FX thread; after that the connection events below keep
        // btnBox in step.
        Platform.runLater(() -> {
            if (!this.spHandler.serialPortOpen) {
                btnBox.setDisable(true);
            }
        });
        chbUnitHeaders.setOnAction(event -> eventBus.post(new StorePropertiesEvent("logging_chbUnitHeaders", chbUnitHeaders.isSelected() + "")));
        // The reply arrives in receiveStoredParameters; the stored value is the checkbox state as
        // "true" or "false".
        eventBus.post(new LoadPropertiesEvent("logging_chbUnitHeaders", this.getClass().toString()));
    }

    @FXML
    private void startLoggingFunction() {
        // The display's presenter reads the function (waiting for the reply); the table takes
        // its columns from it.
        this.measDispViewPresenter.getParameters();
        // An unchecked box puts the prefixed unit into each cell and leaves it out of the headers.
        this.logTableViewPresenter.setNoUnitHeader(!chbUnitHeaders.isSelected());
        // getFunction returns the display name, so it is turned back into the command code the
        // table expects.
        this.logTableViewPresenter.setMeasDispFunctionAndUnits(FunctionUtils.getFunctionCommandString(this.measDispViewPresenter.getFunction()));
        Task fetchMeasValues = startLogging();
        // Stays bound until clearTableView unbinds it.
        this.pgInd.progressProperty().bind(fetchMeasValues.progressProperty());
        btnStart.setDisable(true);
        btnStop.setDisable(false);
        btnClear.setDisable(true);
        // These controls stay locked while logging, because the task reads the interval only once
        // and the table's columns and unit mode were fixed at start.
        tglSwMeasDisp.setDisable(true);
        chbUnitHeaders.setDisable(true);
        spInterval.setDisable(true);
        this.measDispViewPresenter.disableSettings();
    }

    @FXML
    public void stopLogging() {
        // The loop sees the cleared field only after its current fetch and sleep. A fetch already
        // under way still adds its row. The unit checkbox stays locked until Clear unlocks it.
        this.loggingTask = null;
        // Undoes the bus trigger source set in startLogging.
        this.spHandler.sendSerialPort("TRIG:SOUR INT");
        btnStart.setDisable(false);
        btnStop.setDisable(true);
        btnClear.setDisable(false);
        tglSwMeasDisp.setDisable(false);
        spInterval.setDisable(false);
        Platform.runLater(() -> btnStart.requestFocus());
    }

    @FXML
    private void clearTableView() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear table?", ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult() == ButtonType.YES) {
            logTableViewPresenter.clearTableView();
            btnClear.setDisable(true);
        }
        // Whatever the answer, the indicator is released and reset and the settings are unlocked.
        // Only Yes empties the table; on No, Clear stays enabled.
        this.pgInd.progressProperty().unbind();
        this.pgInd.setProgress(0);
        chbUnitHeaders.setDisable(false);
        this.measDispViewPresenter.enableSettings();
    }

    /**
     * Old values are reset before the trigger source changes and the fetch starts. The daemon
     * thread does not keep the JVM alive on exit.
     */
    public Task startLogging() {
        this.spHandler.resetValues();
        this.spHandler.sendSerialPort("TRIG:SOUR BUS");
        this.loggingTask = autoFetchMeasValues();
        Thread fetchThread = new Thread(this.loggingTask);
        fetchThread.setDaemon(true);
        fetchThread.start();
        return this.loggingTask;
    }

    /**
     * Fetches at 0 s and then every interval until Stop; progress stays indeterminate until then.
     */
    public Task<Boolean> autoFetchMeasValues() {
        // Converted once to milliseconds, e.g. 1.5 s gives 1500 ms.
        long interval = (long) (spInterval.getValue() * 1000);
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws InterruptedException {
                long start = System.currentTimeMillis();
                // Comparing against the volatile field ends the loop when Stop sets it to null,
                // and also when a newer start replaces it.
                while (loggingTask == this) {
                    // The first row is at 0 s. The sleep follows each blocking fetch, so rows
                    // drift by the reply time: a 1 s interval with 0.3 s replies gives rows at
                    // about 0.0, 1.3 and 2.6 s.
                    fetchValues(UnitCalc.round((System.currentTimeMillis() - start) / 1000.0, 1));
                    Thread.sleep(interval);
                }
                // Progress completes only after the loop exits, so the bound indicator shows
                // completion once Stop has taken effect.
                updateProgress(1, 1);
                return true;
            }
        };
    }

    /**
     * Triggers one reading and hands it to the display window and the table on the FX thread.
     */
    public void fetchValues(double currentTime) {
        // Runs on the logging thread and blocks until a reply arrives or the wait runs out. On a
        // timeout the values stay empty and the table adds no row.
        this.measDispViewPresenter.trigger();
        Platform.runLater(() -> {
            if (this.stageMeasDisp != null && this.stageMeasDisp.isShowing()) {
                // The display reads without consuming, so the same reply remains for the table,
                // which adds the row and then resets the values.
                this.measDispViewPresenter.readAndSetMeasDispValues(false);
            }
            this.logTableViewPresenter.readAndSetTableValues(currentTime);
        });
    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // A collapsed pane, or one not in a window, ignores the save event.
        if (titledPane.isExpanded() && (titledPane.getScene().getWindow() != null)) {
            logTableViewPresenter.showSaveDialog(this.measDispViewPresenter);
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
        // getBundle without a locale uses the current default Locale, so the texts follow whatever
        // default is set when the event arrives.
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        this.chbUnitHeaders.setText(bundle.getString("unitHeaders"));
        this.tglSwMeasDisp.setText(bundle.getString("measDisp"));
    }

    @Subscribe
    private void receiveStoredParameters(ReturnLoadedPropertiesEvent event) {
        // Requester and key are both checked because other presenters also receive
        // returned-property events.
        if (event.requester.equals(this.getClass().toString()) && event.key.equals("logging_chbUnitHeaders")) {
            // A missing or non-boolean value parses as false, which leaves the box unchecked.
            chbUnitHeaders.setSelected(Boolean.parseBoolean(event.value));
        }
    }
}
