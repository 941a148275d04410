/*
 * Runs one-shot measurement logging from a JavaFX pane. Start locks the controls, switches the
 * instrument to bus triggering and runs a background task. The task queries the measurement
 * function, triggers one reading and hands it to the log table and, if open, the measurement
 * display window. When the task ends it calls stopLogging on the FX thread, which restores
 * internal triggering and re-enables the buttons. The EventBus links it to the rest of the
 * application for connect state, saving, language changes and the stored unit-header setting.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.LogTableElemagView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.LogTableViewElemagPresenter;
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

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

public class LoggingControlelemagPresenter implements Initializable {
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
    @FXML
    Label lblSerialNum;
    @FXML
    TextField tfSerialNum;
    @FXML
    TextField tfSerialNumPrefix;

    private MeasDispView measDispView = new MeasDispView();
    /**
     * The display view is built when this object is created, before FXML injection. Its presenter
     * is shared by the switch listener, the pane listener and every fetch.
     */
    private MeasDispViewPresenter measDispViewPresenter = (MeasDispViewPresenter) this.measDispView.getPresenter();

    @Inject
    EventBus eventBus;

    @Inject
    LogTableElemagView logTableElemagView;

    LogTableViewElemagPresenter logTableViewPresenter;

    /**
     * All commands and replies pass through this handler. Its value list is the reply buffer that
     * queryFunction, waitForResult and fetchValues read and empty.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    private boolean enabled = false;
    /**
     * Passed to the log table with every reading. Nothing in this class sets it to true.
     */
    private boolean absoluteTime = false;
    /**
     * Stays null until the switch first opens the window, and each switch-on stores a new stage
     * here.
     */
    Stage stageMeasDisp;
    /**
     * Last function name reported by the instrument. fetchValues picks its trigger sequence from
     * it, and "cpd" is used until a query answers.
     */
    private String functionStr = "cpd";
    boolean isAbsoluteCompare = false;
    /**
     * Number of runs since the table was last cleared. It is added to the entered serial number,
     * so with "1" in the field the runs are numbered 1, 2, 3.
     */
    int count = 0;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        logTableViewPresenter = (LogTableViewElemagPresenter) this.logTableElemagView.getPresenter();
        // Registering makes the @Subscribe methods below receive events posted on the bus.
        eventBus.register(this);

        btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));
        btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
        btnStop.setDisable(true);
        btnClear.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/clear.png"))));
        btnClear.setDisable(true);
        tfSerialNum.setText("1");

        // The window closes when the switch goes off while it is showing, and opens when the
        // switch goes on.
        this.tglSwMeasDisp.selectedProperty().addListener((obs, oldVal, newVal) ->{
            if(!newVal && this.stageMeasDisp.isShowing()){
                this.stageMeasDisp.close();
            }else if(newVal) {
                this.stageMeasDisp = measDispViewPresenter.openInWindow(this.measDispView, this.tglSwMeasDisp);
            }
        });

        // Collapsing turns the switch off, closes the window and tells the display presenter it
        // was closed. Expanding fires the switch, which toggles it, so the window opens only if
        // the switch was off.
        this.titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
            if(!isNowExpanded){
                if(this.stageMeasDisp != null) {
                    this.tglSwMeasDisp.setSelected(false);
                    this.stageMeasDisp.close();
                    this.measDispViewPresenter.setWasClosed();
                }
            }else{
                this.tglSwMeasDisp.fire();
            }
        });
        // Deferred to the FX thread. With no open port the button box stays disabled until a
        // connect event enables it.
        Platform.runLater(() -> {
            if (!this.spHandler.serialPortOpen) {
                btnBox.setDisable(true);
            }
        });
        // Restoring uses setSelected, which does not fire the checkbox action, so loading a stored
        // value does not store it again.
        initStoreParameters();
        requestStoredParameters();
    }

    /**
     * Sends two configuration commands, with a 100 ms pause after each. Any error is printed and
     * ignored.
     */
    public void initializeMeasureMode() {
        try {
            this.spHandler.sendSerialPort("COMP:MODE ATOL");
            Thread.sleep(100);
            this.spHandler.sendSerialPort("COMP:BIN:CLE");
            Thread.sleep(100);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initStoreParameters() {
        // Each user toggle stores the checkbox state as the text "true" or "false" under the key
        // that requestStoredParameters asks for.
        chbUnitHeaders.setOnAction(event -> eventBus.post(new StorePropertiesEvent("logging_chbUnitHeaders", chbUnitHeaders.isSelected()+"")));
    }

    private void requestStoredParameters() {
        // The class name is sent as the requester, and receiveStoredParameters ignores replies
        // meant for any other requester.
        eventBus.post(new LoadPropertiesEvent("logging_chbUnitHeaders", this.getClass().toString()));
    }

    @FXML
    private void startLoggingFunction() throws InterruptedException{
        // With "100" in the field and count 2 the run gets "102". A non-numeric field throws here,
        // before any control is disabled or logging starts.
        this.logTableViewPresenter.setSerialNumber(String.valueOf(Integer.parseInt(this.tfSerialNum.getText())+this.count));
        this.logTableViewPresenter.setSerialNumberPrefix(this.tfSerialNumPrefix.getText());
        // "Units in headers" selected: plain values under the unit header; else a unit in each cell.
        this.logTableViewPresenter.setNoUnitHeader(!this.chbUnitHeaders.isSelected());
        // The serial fields stay locked until the table is cleared, so numbering continues across
        // runs.
        this.tfSerialNum.setDisable(true);
        this.tfSerialNumPrefix.setDisable(true);
        this.count++;
        // The thread is already running when the indicator is bound. The task reports progress
        // only at its end, so the indicator goes from indeterminate straight to full.
        Task fetchMeasValues = startLogging();
        this.pgInd.progressProperty().bind(fetchMeasValues.progressProperty());
        btnStart.setDisable(true);
        btnClear.setDisable(true);
        tglSwMeasDisp.setDisable(true);
        chbUnitHeaders.setDisable(true);
        // Display settings are re-enabled only by clearing the table, not by stopLogging.
        this.measDispViewPresenter.disableSettings();
    }

    @FXML
    public void stopLogging() {
        // Also reached from the fetch task once its fetch is done, on the FX thread after the
        // start handler. It restores the trigger source that startLogging set to BUS.
        this.enabled = false;
        this.spHandler.sendSerialPort("TRIG:SOUR INT");
        btnStart.setDisable(false);
        btnStop.setDisable(true);
        btnClear.setDisable(false);
        tglSwMeasDisp.setDisable(false);
        // Requested after the current event finishes, so start gets the focus once it is enabled
        // again.
        Platform.runLater(() -> btnStart.requestFocus());
    }

    @FXML
    private void clearTableView() {
        // Answering No or closing the dialog keeps the table, the serial fields and count. The
        // steps after the if still run: the indicator resets and the checkbox and display settings
        // are enabled again.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Table and Charts?", ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult() == ButtonType.YES) {
            logTableViewPresenter.clearTableView();
            btnClear.setDisable(true);
            this.tfSerialNum.setDisable(false);
            this.tfSerialNumPrefix.setDisable(false);
            this.count=0;
        }
        // A bound property cannot be set, so it is unbound before the reset to 0.
        this.pgInd.progressProperty().unbind();
        this.pgInd.setProgress(0);
        chbUnitHeaders.setDisable(false);
        this.measDispViewPresenter.enableSettings();
    }

    /**
     * Old values are reset before the trigger source changes and the fetch starts; the fetch task
     * queries the function and sets the units, so a slow device does not freeze the window.
     * The daemon thread does not keep the JVM alive on exit.
     */
    public Task startLogging() throws InterruptedException {
        this.spHandler.resetValues();
        this.spHandler.sendSerialPort("TRIG:SOUR BUS");
        this.enabled = true;
        Task fetchMeasValues = autoFetchMeasValues();
        Thread fetchThread = new Thread(fetchMeasValues);
        fetchThread.setDaemon(true);
        fetchThread.start();
        return fetchMeasValues;
    }

    public Task autoFetchMeasValues() {
        Task<Boolean> task = new Task<Boolean>() {
            @Override
            protected Boolean call() {
                try {
                    // Queries the function, does a single fetch at time 0, then marks progress
                    // full and stops. Exceptions are printed, and the task still returns true.
                    queryFunction();
                    logTableViewPresenter.setMeasDispFunctionAndUnits();
                    fetchValues(0);
                    updateProgress(1, 1);
                    Platform.runLater(() -> stopLogging());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        };
        return task;
    }

    private void queryFunction(){
        try {
            this.spHandler.sendSerialPort("DISP:PAGE MEAS");
            Thread.sleep(100);
            this.spHandler.sendSerialPort("FUNC:IMP?");
            waitForResult();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(this.spHandler.getValues().size() > 0) {
            this.functionStr = this.spHandler.getValues().get(0);
        }
        // The buffer is emptied so the function reply is not later read as a measurement. If no
        // reply came within the wait, functionStr keeps its previous value.
        this.spHandler.resetValues();
    }

    // Polls for a reply from the device, up to roughly 15 seconds.
    private int waitForResult(){
        try{
            int i = 0;
            // Each pass sleeps 1 ms, for up to 15000 passes. It returns the pass count, 15000 if
            // nothing arrived, or 0 when interrupted.
            for(; (this.spHandler.getValues().size() == 0 && i < 15000) ; i++){
                Thread.sleep(1);
            }
            return i;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int fetchValues(double currentTime){
        try{
            // The ST2826 always gets TRIG then FETC?. Other devices do so only when the function
            // contains lan, lbn, latn or lbtn, and otherwise get a single *TRG.
            if(MainPresenter.getSelectedDeviceName().equals("ST2826")){
                this.spHandler.sendSerialPort("TRIG");
                Thread.sleep(100);
                this.spHandler.sendSerialPort("FETC?");
            }else {
                if (this.functionStr.contains("lan") || this.functionStr.contains("lbn") || this.functionStr.contains("latn") || this.functionStr.contains("lbtn")) {
                    this.spHandler.sendSerialPort("TRIG");
                    Thread.sleep(100);
                    // Whatever arrived after the trigger is dropped, so the buffer is empty when
                    // FETC? is sent and waitForResult waits for the fetch reply.
                    this.spHandler.getValues().clear();
                    Thread.sleep(200);
                    this.spHandler.sendSerialPort("FETC?");
                } else {
                    this.spHandler.sendSerialPort("*TRG");
                }
            }
            int i = 0;
            // The wait count is not kept and i stays 0, so a successful fetch returns 22 and an
            // exception returns 0.
            waitForResult();
            // Reading into the window and the table runs on the FX thread. The window is updated
            // only while it exists and is showing.
            Platform.runLater(()->{
                if(this.stageMeasDisp != null && this.stageMeasDisp.isShowing()) {
                    this.measDispViewPresenter.readAndSetMeasDispValues(false);
                }
                this.logTableViewPresenter.readAndSetTableValues(currentTime, this.absoluteTime);
            });
            return i+22;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // Only an expanded pane whose scene is attached to a window opens the save dialog.
        if(titledPane.isExpanded() && (titledPane.getScene().getWindow() != null)){
            logTableViewPresenter.showSaveDialog(this.measDispViewPresenter);
        }
    }

    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event){
        System.out.println("Connected!");
        btnBox.setDisable(false);
        // Start is hidden and shown again around a 10 ms sleep on the thread that posted the
        // event.
        btnStart.setVisible(false);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        btnStart.setVisible(true);
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        System.out.println("Not Connected!");
        btnBox.setDisable(true);
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        // The bundle is loaded for the default locale on each event.
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        this.chbUnitHeaders.setText(bundle.getString("unitHeaders"));
        this.tglSwMeasDisp.setText(bundle.getString("measDisp"));
        this.lblSerialNum.setText(bundle.getString("startWithSN"));
    }

    @Subscribe
    private void receiveStoredParameters(ReturnLoadedPropertiesEvent event) {
        // The "logging_spSerialNum" case writes into the interval spinner's editor. Only the
        // checkbox key is requested in this class.
        if (event.requester.equals(this.getClass().toString())) {
            switch (event.key) {
                case "logging_spSerialNum":
                    spInterval.getEditor().setText(event.value);
                    break;
                case "logging_chbUnitHeaders":
                    chbUnitHeaders.setSelected(Boolean.parseBoolean(event.value));
                    break;
            }
        }
    }

}
