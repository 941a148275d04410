/*
 * Runs a DC bias sweep across two serial handlers. For each current in the editable list, it sets
 * and starts the source on index 1, triggers the meter on index 0, waits for a reply, then stops
 * the source. The sweep runs on a daemon thread as a JavaFX Task, and its progress drives the
 * indicator. Table and MeasDisp updates go back to the FX thread through Platform.runLater. The
 * enabled flag is set by startLoggingTask and cleared by stopLogging; the loop checks it after
 * each step, so Stop ends the sweep once the step in progress is done.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBiasControl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias.DCBiasPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias.DCBiasView;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.events.ConnectedToBothDevicesEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.Collections;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.ToggleSwitch;

public class DCBiasControlPresenter implements Initializable {


    @FXML
    Button btnStart;

    @FXML
    Button btnStop;

    @FXML
    Button btnClear;

    @FXML
    ToggleSwitch tglSwMeasDisp;

    @FXML
    ProgressIndicator pgInd;

    @FXML
    HBox btnBox;

    @FXML
    TitledPane titledPane;

    @FXML
    Button btnAdd;

    @FXML
    Button btnRemove;

    @FXML
    Button btnUp;

    @FXML
    Button btnDown;

    @FXML
    TextField txtNewValue;

    @FXML
    ListView<String> listBIASValues;

    @Inject
    EventBus eventBus;

    @Inject
    DCBiasView dcBiasView;
    /**
     * Taken from dcBiasView in initialize, so it is null before then.
     */
    DCBiasPresenter dcBiasPresenter;

    /**
     * Index 0 gets the trigger and fetch commands and supplies the replies used as results; index
     * 1 gets the PARA:CURR, *STA and *STO commands.
     */
    private SerialPortHandler spHandler;
    private SerialPortHandler spHandler2;
    private MeasDispView measDispView;
    private MeasDispViewPresenter measDispViewPresenter;
    /**
     * Null until the toggle first opens the window, and kept after the window closes, so checks
     * also test isShowing.
     */
    private Stage stageMeasDisp;

    /**
     * Written on the FX thread by the start and stop paths and read by the sweep thread after each
     * step.
     */
    private boolean enabled = false;
    String function;

    public DCBiasControlPresenter() {
        spHandler = SerialPortHandler.getInstance(0);
        spHandler2 = SerialPortHandler.getInstance(1);
        measDispView = new MeasDispView();
        // Created in the constructor, so the MeasDisp presenter exists before initialize wires the
        // toggle to it.
        measDispViewPresenter = (MeasDispViewPresenter) measDispView.getPresenter();
        // The command string starts with this default. function also picks the trigger path in
        // fetchValues.
        function = "lsq";
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        dcBiasPresenter = (DCBiasPresenter) dcBiasView.getPresenter();

        eventBus.register(this);

        btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));


        btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
        // startLogging and stopLogging switch Stop and Clear on and off during a run.
        btnStop.setDisable(true);

        btnClear.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/clear.png"))));
        btnClear.setDisable(true);


        btnRemove.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/trash.png"))));

        // Collapsing the pane unselects the switch and closes the window. Expanding fires the
        // switch, which flips its selection; after such a collapse this selects it and reopens the
        // window.
        titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
            if (!isNowExpanded) {
                if (stageMeasDisp != null) {
                    tglSwMeasDisp.setSelected(false);

                    stageMeasDisp.close();

                    measDispViewPresenter.setWasClosed();
                }
            } else {
                tglSwMeasDisp.fire();
            }

        });

        // The switch itself is passed to openInWindow.
        tglSwMeasDisp.selectedProperty().addListener((arg, oldVal, newVal) -> {
            if (newVal) {
                stageMeasDisp = measDispViewPresenter.openInWindow(measDispView, tglSwMeasDisp);
            } else if (stageMeasDisp != null && stageMeasDisp.isShowing()) {
                stageMeasDisp.close();
            }
        });

        btnAdd.setOnAction(e -> {

            // check if string is a number
            if (NumberUtils.isNumber(txtNewValue.getText())) {
                listBIASValues.getItems().add(txtNewValue.getText());
            } else {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Invalid value");
                alert.setHeaderText("Please insert a valid value.");
                alert.setContentText("For Example '1' or '0.8'.");

                alert.showAndWait();
            }
        });

        btnRemove.setOnAction(e -> {
            // The selected index is -1 when nothing is selected, so Remove then does nothing.
            if (listBIASValues.getSelectionModel().getSelectedIndex() >= 0) {
                listBIASValues.getItems().remove(listBIASValues.getSelectionModel().getSelectedIndex());
            }
        });

        listBIASValues.getItems().addAll("1.5", "2", "2.5", "3", "3.5", "4");
        // Selecting the first entry gives Up, Down and Remove a target right away.
        listBIASValues.getSelectionModel().selectFirst();

        btnUp.setOnAction(e -> {
            int selectedIndex = listBIASValues.getSelectionModel().getSelectedIndex();
            // Index 0 cannot move up and -1 means no selection. For index 2, items 2 and 1 swap
            // and selection moves to 1, so it follows the moved value.
            if (selectedIndex <= 0) {
                return;
            }

            Collections.swap(listBIASValues.getItems(), selectedIndex, selectedIndex - 1);

            listBIASValues.getSelectionModel().select(selectedIndex - 1);
        });

        btnDown.setOnAction(e -> {
            int selectedIndex = listBIASValues.getSelectionModel().getSelectedIndex();
            // With six items, index 5 gives 5 + 1 >= 6 and returns, because the last item cannot
            // move down.
            if (selectedIndex < 0 || selectedIndex + 1 >= listBIASValues.getItems().size()) {
                return;
            }

            Collections.swap(listBIASValues.getItems(), selectedIndex, selectedIndex + 1);

            listBIASValues.getSelectionModel().select(selectedIndex + 1);
        });

        // Stays disabled until a ConnectedToBothDevicesEvent arrives.
        btnBox.setDisable(true);
    }

    @FXML
    private void startLogging() {

        // Read once before the run; fetchValues uses it to choose the trigger path, and each new
        // row uses it for its unit.
        function = FunctionUtils.getFunctionCommandString(measDispViewPresenter.getFunction());

        Task fetchMeasValues = startLoggingTask();

        // Bound only after startLoggingTask returns, because the clearTableView call inside it
        // unbinds the indicator.
        pgInd.progressProperty().bind(fetchMeasValues.progressProperty());

        btnStart.setDisable(true);
        btnStop.setDisable(false);
        btnClear.setDisable(true);
        tglSwMeasDisp.setDisable(true);
    }

    /**
     * Runs on the FX thread, since it may show the clear confirmation. It resets replies and
     * switches the meter to bus triggering. It then parses the list and returns a task that is
     * already running.
     */
    public Task startLoggingTask() {
        spHandler.resetValues();

        if (dcBiasPresenter.getTableValues().size() != 0) {
            clearTableView();
        }

        // LCR to trigger through SENT command
        spHandler.sendSerialPort("TRIG:SOUR BUS");

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Must be true before the thread starts, or the loop would break after the first step.
        enabled = true;

        Double[] currentValues = new Double[listBIASValues.getItems().size()];
        for (int i = 0; i < listBIASValues.getItems().size(); i++) {
            currentValues[i] = Double.parseDouble(listBIASValues.getItems().get(i));
        }

        Task fetchMeasValues = autoFetchMeasValues(currentValues);

        Thread fetchThread = new Thread(fetchMeasValues);
        // A daemon thread does not keep the JVM running if the application exits mid-sweep.
        fetchThread.setDaemon(true);
        fetchThread.start();

        return fetchMeasValues;
    }

    public Task autoFetchMeasValues(Double[] currentVals) {
        return new Task() {
            @Override
            protected Object call() {
                try {
                    for (int i = 0; i < currentVals.length; i++) {

                        fetchValues(currentVals[i]);

                        // With six currents, progress reads 0.5 after the third step.
                        updateProgress(i + 1, currentVals.length);

                        if (!enabled)
                            break;
                    }
                    // Runs whether the loop finished or was stopped early, on the FX thread. This
                    // restores internal triggering and stops the source.
                    Platform.runLater(() -> stopLogging());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        };
    }

    /**
     * Each step takes about 1.5 s of fixed pauses plus the wait for a reply. Exceptions are
     * printed and return 0, so the sweep moves on to the next current.
     */
    public int fetchValues(double current) {
        int i = 0;
        try {
            spHandler2.resetValues();

            spHandler2.sendSerialPort("PARA:CURR " + current);
            Thread.sleep(200);

            // Trigger sweep
            spHandler2.sendSerialPort("*STA");
            Thread.sleep(1000);

            // Trigger LCR measurement
            if (MainPresenter.getSelectedDeviceName().equals("ST2826")) {
                spHandler.sendSerialPort("TRIG");
                Thread.sleep(100);
                spHandler.sendSerialPort("FETC?");
            } else {
                if (function.contains("lan") || function.contains("lbn")) {
                    spHandler.sendSerialPort("TRIG");
                    Thread.sleep(100);
                    // Drops any reply that arrived after TRIG, so only the FETC? answer is left to
                    // read.
                    spHandler.getValues().clear();
                    Thread.sleep(250);
                    spHandler.sendSerialPort("FETC?");
                } else {
                    spHandler.sendSerialPort("*TRG");
                }
            }

            // Waits at most 5000 sleeps of at least 1 ms each; if no reply arrives,
            // readAndSetTableValues adds no row for this current.
            while (spHandler.getValues().size() == 0 && i < 5000) {
                i++;
                Thread.sleep(1);
            }

            // Only queued here; the source is stopped below without waiting for the table to
            // update.
            Platform.runLater(() -> {
                // read and set the current values from measurement to MeasDispTxtFields
                if (stageMeasDisp != null && stageMeasDisp.isShowing()) {
                    measDispViewPresenter.readAndSetMeasDispValues(false);
                }
                dcBiasPresenter.readAndSetTableValues(current, function);
            });

            // The source is stopped after every step, not only at the end of the sweep.
            spHandler2.sendSerialPort("*STO");
            Thread.sleep(200);
            spHandler2.resetValues();

        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
        return i + 22;
    }


    @FXML
    public void stopLogging() {
        enabled = false;
        spHandler.sendSerialPort("TRIG:SOUR INT");
        spHandler2.sendSerialPort("*STO");
        btnStart.setDisable(false);
        btnStop.setDisable(true);
        btnClear.setDisable(false);
        tglSwMeasDisp.setDisable(false);
    }

    @FXML
    private void clearTableView() {
        // set alert (confirmation with yes and no)
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Table and Charts?", ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult() == ButtonType.YES) {
            dcBiasPresenter.clearTableView();
            btnClear.setDisable(true);
        }

        pgInd.progressProperty().unbind();
        pgInd.setProgress(0);
    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // A collapsed pane, or one not in a window, ignores the save event.
        if (titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {
            dcBiasPresenter.showSaveDialog();
        }

    }

    @Subscribe
    public void receiveConnectedToBothDevicesEvent(ConnectedToBothDevicesEvent event) {
        System.out.println("Connected!");
        // After the box is enabled, btnStart is hidden for 100 ms on the calling thread, then
        // shown again.
        btnBox.setDisable(false);

        btnStart.setVisible(false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        btnStart.setVisible(true);

        measDispViewPresenter.getParameters();
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        System.out.println("Not Connected!");
        // Returns the buttons to their state after initialize.
        btnBox.setDisable(true);
    }
}
