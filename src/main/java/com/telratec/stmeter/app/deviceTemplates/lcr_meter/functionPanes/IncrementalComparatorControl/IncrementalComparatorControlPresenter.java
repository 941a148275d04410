/*
 * Start checks the two typed limits and asks the meter for its function code. It then passes the
 * serial number, limits and header choice to the table presenter, sends the limits as bin 1 and
 * switches the meter to bus triggering. One reading is taken on a daemon thread. Back on the FX
 * thread, a row is added, internal triggering is restored and the buttons come back. The serial
 * fields stay locked after the first Start until a confirmed clear resets count. Save passes the
 * page's measurement display to the table presenter's dialog.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorControl;

import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ComparatorControl.ComparatorControlPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.IncrementalPassFailTablePresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.IncrementalPassFailTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag.LoggingControlelemagPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag.LoggingControlelemagView;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Controller for the incremental comparator pane. Each Start measures one part against the typed
 * absolute limits and adds a pass or fail row with the next serial number.
 */
public class IncrementalComparatorControlPresenter implements Initializable {
    @FXML
    TitledPane titledPane;
    @FXML
    HBox btnBox;
    @FXML
    Button btnStart, btnClear;
    @FXML
    CheckBox chbUnitHeaders;
    @FXML
    TextField tfSerialNum, tfSerialNumPrefix, tfLowLimit, tfHighLimit;

    @Inject
    IncrementalPassFailTableView incrementalPassFailTableView;

    @Inject
    LoggingControlelemagView loggingControlelemagView;

    @Inject
    MeasDispView measDispView;

    IncrementalPassFailTablePresenter incTablePresenter;

    /**
     * Obtained with getInstance(0), like the other panes; the static comparator helpers poll its
     * reply list.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    private String functionStr = "cpd";
    /**
     * Number of starts since the last confirmed clear; added to the typed start serial number.
     */
    int count = 0;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        incTablePresenter = (IncrementalPassFailTablePresenter) incrementalPassFailTableView.getPresenter();
        btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));
        btnClear.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/clear.png"))));
        // Clear stays off until a Start has finished.
        btnClear.setDisable(true);
        // Numbering starts at 1 unless the user types another start value.
        tfSerialNum.setText("1");
        Platform.runLater(() -> btnBox.setDisable(!spHandler.serialPortOpen));
    }

    @FXML
    private void startComparator() {
        // A decimal comma becomes a point, so "9,5e-8" is checked and sent as "9.5e-8".
        String low = tfLowLimit.getText().replace(',', '.');
        String high = tfHighLimit.getText().replace(',', '.');
        // isCreatable refuses empty text, so both limits must be filled in before anything is
        // sent.
        if (!NumberUtils.isCreatable(low) || !NumberUtils.isCreatable(high)) {
            new Alert(Alert.AlertType.WARNING, "Please insert valid limits, for example '9.5e-8'.").show();
            return;
        }
        // This runs on the FX thread, so the window waits while the function query polls for up to
        // about 15 s.
        functionStr = ComparatorControlPresenter.queryFunction(spHandler, functionStr);
        // Start serial number plus count, as in the elemag pane; non-numeric text throws here.
        incTablePresenter.setSerialNumber(String.valueOf(Integer.parseInt(tfSerialNum.getText()) + count));
        // With a typed 100 and two earlier starts, the row gets serial number 102; the prefix is
        // stored apart from it.
        incTablePresenter.setSerialNumberPrefix(tfSerialNumPrefix.getText());
        incTablePresenter.setLowLimit(low);
        incTablePresenter.setHighLimit(high);
        incTablePresenter.setNoUnitHeader(!chbUnitHeaders.isSelected());
        incTablePresenter.setFuncStr(functionStr);
        incTablePresenter.setMeasDispFunctionAndUnits();

        // Bin 1 holds the limits: the meter reports bin 1 for a pass and OUT for a fail.
        ((LoggingControlelemagPresenter) loggingControlelemagView.getPresenter()).initializeMeasureMode();
        // Low limit first, then high, for example "COMP:BIN1 1e-9,2e-9".
        spHandler.sendSerialPort("COMP:BIN1 " + low + "," + high);
        spHandler.sendSerialPort("COMP:STAT ON");
        spHandler.sendSerialPort("TRIG:SOUR BUS");
        // count grows at every Start, whatever the reading returns.
        count++;
        // The serial fields stay locked so the numbering goes on from the same start value until a
        // clear.
        tfSerialNum.setDisable(true);
        tfSerialNumPrefix.setDisable(true);
        // Both buttons stay off while a reading is pending, so two measurements never overlap.
        btnStart.setDisable(true);
        btnClear.setDisable(true);

        // triggerAndWait sleeps while polling, so it runs off the FX thread; the table update goes
        // back on it through runLater.
        Thread measure = new Thread(() -> {
            ComparatorControlPresenter.triggerAndWait(spHandler, functionStr);
            Platform.runLater(() -> {
                // Called even when no reply came within the timeout.
                incTablePresenter.readAndSetTableValues();
                // Internal triggering is restored after every part, so each Start sets bus
                // triggering again.
                spHandler.sendSerialPort("TRIG:SOUR INT");
                btnStart.setDisable(false);
                btnClear.setDisable(false);
            });
        });
        // As a daemon thread, a pending reading does not keep the JVM alive on exit.
        measure.setDaemon(true);
        measure.start();
    }

    @FXML
    private void clearTableView() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Clear Table?", ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Answering No keeps the rows, count and the locked serial fields.
        if (alert.getResult() == ButtonType.YES) {
            incTablePresenter.clearTableView();
            btnClear.setDisable(true);
            tfSerialNum.setDisable(false);
            tfSerialNumPrefix.setDisable(false);
            // Reset so the next Start uses the typed serial number as it stands.
            count = 0;
        }
    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // Only an expanded pane on a shown window answers the SaveEvent.
        if (titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {
            // The export header takes the meter settings from the page's measurement display.
            MeasDispViewPresenter measDispPresenter = (MeasDispViewPresenter) measDispView.getPresenter();
            measDispPresenter.getParameters();
            incTablePresenter.showSaveDialog(measDispPresenter);
        }
    }

    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        // Only the button box is switched; the Start and Clear states inside it are kept.
        btnBox.setDisable(false);
    }

    @Subscribe
    public void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        btnBox.setDisable(true);
    }
}
