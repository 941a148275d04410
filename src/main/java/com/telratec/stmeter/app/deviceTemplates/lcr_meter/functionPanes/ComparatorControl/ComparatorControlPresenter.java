/*
 * Nine editable bin rows are built at start-up, and each new limit is checked by isLimit before it
 * is stored. startComparator asks the meter for its function code, resets the pass and fail
 * presenter, sends each filled bin and switches the meter to bus triggering. triggerComparator
 * runs triggerAndWait on a daemon thread and hands any reply back to the FX thread. stopComparator
 * returns the meter to internal triggering. The static helpers share one rule: clear the handler's
 * reply list, send, then poll that list until a line arrives or about 15 s pass.
 * IncrementalComparatorControlPresenter reuses these helpers.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ComparatorControl;

import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.BinEntry;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.PassAndFailTableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.PassAndFailTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.PassAndFailTableViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag.LoggingControlelemagPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag.LoggingControlelemagView;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Controller for the comparator pane. The bin table holds the absolute low and high limits of bins
 * 1 to 9; Start sends the filled bins to the meter, Trigger measures one part and the pass and fail
 * view shows its bin and counts it.
 */
public class ComparatorControlPresenter implements Initializable {
    @FXML
    TitledPane titledPane;
    @FXML
    HBox btnBox;
    @FXML
    Button btnStart, btnTrigger, btnStop;
    @FXML
    TableView<BinEntry> tblBins;

    @Inject
    PassAndFailTableView passAndFailTableView;

    @Inject
    LoggingControlelemagView loggingControlelemagView;

    PassAndFailTableViewPresenter passAndFailPresenter;

    /**
     * Obtained with getInstance(0), like the other panes; waitForResult polls this handler's reply
     * list.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    /**
     * Only a starting value: each Start replaces it with the meter's reply to FUNC:IMP?, and
     * triggerAndWait uses it to choose the trigger commands.
     */
    private String functionStr = "cpd";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The cast assumes the injected view was built with a PassAndFailTableViewPresenter.
        passAndFailPresenter = (PassAndFailTableViewPresenter) passAndFailTableView.getPresenter();

        btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));
        btnTrigger.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/trigger.png"))));
        btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
        // Trigger and Stop stay off until Start; setRunning switches all three buttons together.
        btnTrigger.setDisable(true);
        btnStop.setDisable(true);

        TableColumn<BinEntry, String> colBinNo = new TableColumn<>("Bin No.");
        colBinNo.setCellValueFactory(new PropertyValueFactory<>("binNo"));
        TableColumn<BinEntry, String> colLowLimit = limitColumn("Low Limit", "lowLimit");
        // A refused value leaves the row unchanged, and refresh redraws the table so the cell
        // shows the stored limit again instead of the rejected text.
        colLowLimit.setOnEditCommit(e -> {
            if (isLimit(e.getNewValue())) {
                e.getRowValue().setLowLimit(e.getNewValue());
            }
            tblBins.refresh();
        });
        TableColumn<BinEntry, String> colHighLimit = limitColumn("High Limit", "highLimit");
        colHighLimit.setOnEditCommit(e -> {
            if (isLimit(e.getNewValue())) {
                e.getRowValue().setHighLimit(e.getNewValue());
            }
            tblBins.refresh();
        });
        tblBins.getColumns().addAll(colBinNo, colLowLimit, colHighLimit);
        // Bins 1 to 9, since the loop stops before 10; limits start empty, so no bin is sent until
        // both its limits are typed.
        for (int i = 1; i < 10; i++) {
            tblBins.getItems().add(new BinEntry(String.valueOf(i), "", "", "0"));
        }

        // Sets the first button state from whether the port is open; after that the connection
        // events below switch it.
        Platform.runLater(() -> btnBox.setDisable(!spHandler.serialPortOpen));
    }

    private TableColumn<BinEntry, String> limitColumn(String text, String property) {
        TableColumn<BinEntry, String> col = new TableColumn<>(text);
        col.setMinWidth(120);
        col.setCellValueFactory(new PropertyValueFactory<>(property));
        col.setCellFactory(TextFieldTableCell.forTableColumn());
        return col;
    }

    /**
     * An empty limit leaves the bin unused; anything else must be a number (a decimal comma counts as
     * a point). Other text is refused and the cell keeps its old limit.
     */
    private boolean isLimit(String text) {
        // For example, "" passes (bin unused), "1,5e-6" passes as "1.5e-6", and "abc" fails. The
        // stored text is the typed one, comma included.
        return text.isEmpty() || NumberUtils.isCreatable(text.replace(',', '.'));
    }

    @FXML
    private void startComparator() {
        // This runs on the FX thread, so the window waits while queryFunction polls for up to
        // about 15 s.
        functionStr = queryFunction(spHandler, functionStr);
        passAndFailPresenter.setFuncStr(functionStr);
        passAndFailPresenter.resetBins();
        passAndFailPresenter.resetLabel();

        ((LoggingControlelemagPresenter) loggingControlelemagView.getPresenter()).initializeMeasureMode();
        // Only bins with both limits are sent, so the meter never reports a bin the table lacks.
        for (BinEntry bin : tblBins.getItems()) {
            if (!bin.getLowLimit().isEmpty() && !bin.getHighLimit().isEmpty()) {
                // addBin takes the high limit before the low one, but the command sends low then
                // high. For example, bin 2 with low 1e-9 and high 2e-9 sends "COMP:BIN2
                // 1e-9,2e-9".
                passAndFailPresenter.addBin(bin.getBinNo(), bin.getHighLimit(), bin.getLowLimit());
                spHandler.sendSerialPort("COMP:BIN" + bin.getBinNo() + " " + bin.getLowLimit() + "," + bin.getHighLimit());
            }
        }
        spHandler.sendSerialPort("COMP:STAT ON");
        // With the bus as trigger source, the meter measures only when triggerComparator sends
        // TRIG or *TRG.
        spHandler.sendSerialPort("TRIG:SOUR BUS");
        setRunning(true);
    }

    @FXML
    private void triggerComparator() {
        passAndFailPresenter.resetLabel();
        // Clearing the reply list first means waitForResult stops only on the reply to this
        // trigger.
        spHandler.resetValues();
        // The polling sleeps, so it runs off the FX thread. The result is read back on the FX
        // thread, and only when a reply came; on a timeout the label simply stays reset.
        Thread measure = new Thread(() -> {
            triggerAndWait(spHandler, functionStr);
            Platform.runLater(() -> {
                if (spHandler.getValues().size() > 0) {
                    passAndFailPresenter.readAndSetMeasDispValues();
                }
            });
        });
        // As a daemon thread, a measurement still waiting does not keep the JVM alive on exit.
        measure.setDaemon(true);
        measure.start();
    }

    @FXML
    public void stopComparator() {
        // Internal triggering lets the meter measure on its own again; the bins stay as they were
        // sent.
        spHandler.sendSerialPort("TRIG:SOUR INT");
        setRunning(false);
    }

    /**
     * The limits can only be edited while stopped. Edits take effect at the next Start, which
     * sends the filled bins again.
     */
    private void setRunning(boolean running) {
        tblBins.setEditable(!running);
        btnStart.setDisable(running);
        btnTrigger.setDisable(!running);
        btnStop.setDisable(!running);
    }

    /**
     * Triggers one reading the way the logging panes do (ST2826: TRIG then FETC?; L2A/L2B functions:
     * TRIG, drop any reply, FETC?; otherwise *TRG) and waits up to about 15 s for its reply line.
     */
    public static void triggerAndWait(SerialPortHandler spHandler, String functionStr) {
        try {
            // matches needs the whole string to fit, so "lan", "lbn", "latn" and "lbtn" are true
            // and "lanx" is false.
            boolean l2 = functionStr.matches("l[ab]t?n");
            if (MainPresenter.getSelectedDeviceName().equals("ST2826") || l2) {
                spHandler.sendSerialPort("TRIG");
                Thread.sleep(100);
                if (l2) {
                    // Drops any reply to TRIG, so the line waited for comes from FETC?.
                    spHandler.getValues().clear();
                    Thread.sleep(200);
                }
                spHandler.sendSerialPort("FETC?");
            } else {
                spHandler.sendSerialPort("*TRG");
            }
            // A timeout is not an error here; callers check whether the reply list is empty.
            waitForResult(spHandler);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the meter for its function code (FUNC:IMP?). Without a reply within about 15 s the given
     * code is returned.
     */
    public static String queryFunction(SerialPortHandler spHandler, String functionStr) {
        // Clearing first makes the first line in the list the reply to FUNC:IMP?.
        spHandler.resetValues();
        spHandler.sendSerialPort("FUNC:IMP?");
        waitForResult(spHandler);
        if (spHandler.getValues().size() > 0) {
            // The first reply line is taken as it is, as the new function code.
            functionStr = spHandler.getValues().get(0);
        }
        // Clearing again keeps the function reply from being read later as a measurement.
        spHandler.resetValues();
        return functionStr;
    }

    static void waitForResult(SerialPortHandler spHandler) {
        try {
            // Up to 15000 sleeps of 1 ms, so at least about 15 s, and longer if the sleeps
            // overrun. It returns as soon as one value is present.
            for (int i = 0; spHandler.getValues().size() == 0 && i < 15000; i++) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bins as CSV, one line per row of the pass and fail table, in its column order.
     */
    public String binsToCSV() {
        StringBuilder csv = new StringBuilder();
        // An empty prefix and a "\n" suffix end each line with a newline. Headers "Bin" and
        // "Count" give "Bin;Count\n".
        StringJoiner header = new StringJoiner(";", "", "\n");
        passAndFailPresenter.getTableCols().forEach(col -> header.add(col.getText()));
        csv.append(header);
        for (PassAndFailTableValue row : passAndFailPresenter.getTableValues()) {
            StringJoiner line = new StringJoiner(";", "", "\n");
            // String.valueOf writes an empty cell as "null".
            passAndFailPresenter.getTableCols().forEach(col -> line.add(String.valueOf(col.getCellData(row))));
            csv.append(line);
        }
        return csv.toString();
    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // Only an expanded pane on a shown window answers, so one SaveEvent does not open a dialog
        // in every pane.
        if (titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"));
            fileChooser.setInitialFileName("bins");
            File file = fileChooser.showSaveDialog(new Stage());
            try {
                if (file != null) {
                    // writeString creates the file or overwrites an existing one, as UTF-8.
                    Files.writeString(file.toPath(), binsToCSV());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        // Only the button box is switched; the Start, Trigger and Stop states from setRunning are
        // kept inside it.
        btnBox.setDisable(false);
    }

    @Subscribe
    public void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        btnBox.setDisable(true);
    }
}
