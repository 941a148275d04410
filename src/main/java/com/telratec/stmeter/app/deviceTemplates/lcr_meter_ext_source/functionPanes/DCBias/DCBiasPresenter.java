/*
 * Shows a DC bias sweep as a table of bias current against one measured value, and can export that
 * table as CSV. Rows are added one at a time from the first pending reply on serial handler index
 * 0. Each reply is consumed with resetValues after it is read. One observable list backs the
 * table, so clearing, adding and exporting all act on the same rows.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class DCBiasPresenter implements Initializable {

    @FXML
    TableColumn colInductance;

    @FXML
    TableColumn colCurrent;

    @FXML
    TableView tableView;

    private SerialPortHandler spHandler;

    /**
     * Empty, so the observable list below starts with no rows; all later row changes go through
     * tableValues.
     */
    private List<DCBiasTableValue> list = new ArrayList<>();
    private ObservableList<DCBiasTableValue> tableValues = FXCollections.observableArrayList(list);


    public DCBiasPresenter() {
        spHandler = SerialPortHandler.getInstance(0);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initTableView();
    }

    /**
     * PropertyValueFactory finds getInductance and getCurrent on DCBiasTableValue by these names,
     * so the strings must match those getters.
     */
    private void initTableView() {
        colInductance.setCellValueFactory(new PropertyValueFactory<>("inductance"));
        colCurrent.setCellValueFactory(new PropertyValueFactory<>("current"));

        tableView.setItems(tableValues);
    }

    public void clearTableView() {
        tableValues.clear();
        tableView.refresh();
    }

    /**
     * Adds one row for the given bias current, using the first pending reply. Only the reply's
     * first comma-separated field is shown. The caller waits for a reply before calling this; no
     * row is added when none came.
     */
    public void readAndSetTableValues(double current, String function) {
        if (spHandler.getValues().isEmpty()) {
            return;
        }

        // Only field 0 is used; a reply of "1.23E-3,0.5" yields "1.23E-3".
        String[] tempValues = spHandler.getValues().get(0).split(",");

        // The first unit FunctionUtils gives for the function is passed in, and entries 0 and 1 of
        // the result are joined into one cell string.
        String[] value1AndUnit1 = UnitCalc.calcVal(tempValues[0], true, FunctionUtils.getUnits(function)[0]);

        // The current goes through String.valueOf(double), so the list entry "2" is shown as
        // "2.0".
        tableValues.add(new DCBiasTableValue(String.valueOf(current), value1AndUnit1[0] + value1AndUnit1[1]));

        tableView.refresh();
        tableView.scrollTo(tableView.getItems().size() - 1);
        // Called only after the row is added, so a later call cannot build a second row from this
        // reply.
        spHandler.resetValues();
    }

    /**
     * The control presenter checks this list's size to decide whether to offer clearing before a
     * run.
     */
    public ObservableList getTableValues() {
        return tableValues;
    }

    public void showSaveDialog() {
        FileChooser fileChooser = new FileChooser();

        // Set extension filter for csv files
        FileChooser.ExtensionFilter extFilterCSV = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");

        fileChooser.getExtensionFilters().addAll(extFilterCSV);
        fileChooser.setInitialFileName("results");
        // Show save file dialog
        File file = fileChooser.showSaveDialog(new Stage());
        // dialog was cancelled
        if (file == null) {
            return;
        }

        FileOutputStream fop = null;

        try {
            // FileOutputStream creates or truncates the chosen file; if it cannot be opened, an
            // error alert is shown and nothing is written.
            fop = new FileOutputStream(file);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            new Alert(Alert.AlertType.ERROR, ex.getMessage()).show();
            return;
        }

        if (fileChooser.getSelectedExtensionFilter() == extFilterCSV) {
            try {
                // getBytes uses the platform default charset.
                fop.write(tableToCSV().getBytes());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        try {
            fop.flush();
            fop.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fop != null) {
                    fop.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The header is the current column's text, then the inductance column's text; each row is
     * "current,inductance", e.g. ("1.5", "2.3mH") gives "1.5,2.3mH" and a newline.
     */
    public String tableToCSV() {
        StringBuilder csv = new StringBuilder();

        // add headers
        csv.append(colCurrent.getText()).append(",").append(colInductance.getText()).append("\n");

        // A sequential stream passes each row through both maps and forEach before it takes the
        // next row, so every line's text stays together and in order.
        tableValues.stream()
                .map(val -> {
                    csv.append(val.getCurrent());
                    return val;
                }).map(val -> {
            csv.append(",");
            csv.append(val.getInductance());
            return val;
        }).forEach(item -> csv.append("\n"));

        return csv.toString();
    }
}
