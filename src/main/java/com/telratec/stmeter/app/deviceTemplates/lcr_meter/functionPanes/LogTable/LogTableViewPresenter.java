package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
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

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Log table shared by the logging, frequency sweep and bias sweep panes. The first column holds
 * the time, frequency or bias of a row, the others the two values of the meter's reply. Exports
 * as semicolon-separated CSV or as XLSX workbook.
 */
public class LogTableViewPresenter implements Initializable {

    @FXML
    private TableView<LogTableValue> tableView;

    private TableColumn<LogTableValue, String> colModus;
    private TableColumn<LogTableValue, String> colValue1;
    private TableColumn<LogTableValue, String> colValue2;

    private String functionStr = "cpd";

    private ObservableList<LogTableValue> tableValues = FXCollections.observableArrayList();
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

    /**
     * When true, each value cell gets its unit appended after a space and the headers show none.
     */
    boolean noUnitHeader = false;

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    MeasDispViewPresenter measDispPresenter;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colModus = column("modus");
        colValue1 = column("value1");
        colValue2 = column("value2");
        tableView.getColumns().addAll(colModus, colValue1, colValue2);
        tableView.setItems(tableValues);
        setModus("Time", "[s]");
    }

    private TableColumn<LogTableValue, String> column(String property) {
        TableColumn<LogTableValue, String> col = new TableColumn<>("-");
        col.setMinWidth(200);
        col.setCellValueFactory(new PropertyValueFactory<>(property));
        return col;
    }

    public void initLoggingTable() {
        setModus("Time", "[s]");
    }

    public void initFrequencySweepTable() {
        setModus("Frequency", "[Hz]");
    }

    public void initBIASVoltageSweepTable() {
        setModus("Bias", "[V]");
    }

    private void setModus(String name, String unit) {
        colModus.setText(name + " " + unit);
    }

    /**
     * Reads the meter's reply from the buffer and adds it as a row, then empties the buffer.
     * Field 1 goes to value1 and field 0 to value2, as the column headers say; dcr replies have
     * field 0 only, which goes to value2.
     * @param modValue time, frequency or bias of the row.
     * @param showAbsTime whether the row shows the clock time instead of modValue.
     */
    public void readAndSetTableValues(double modValue, boolean showAbsTime) {
        try {
            // A reply starting with "1:" is no measurement and stays in the buffer.
            if (spHandler.getValues().size() == 0 || spHandler.getValues().get(0).startsWith("1:")) {
                return;
            }
            String[] tempValues = spHandler.getValues().get(0).split(",");
            String[] units = FunctionUtils.getUnits(functionStr);
            String value1 = functionStr.equals("dcr") ? "" : cellValue(tempValues[1], units[1]);
            String value2 = cellValue(tempValues[0], units[0]);
            String modus = showAbsTime ? sdf.format(new Timestamp(System.currentTimeMillis())) : String.valueOf(modValue);
            tableValues.add(new LogTableValue(modus, value1, value2));
            // Keeps the newest row in view.
            tableView.scrollTo(tableValues.size() - 1);
            spHandler.resetValues();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String cellValue(String field, String unit) {
        String[] valueAndUnit = UnitCalc.calcVal(field, noUnitHeader, unit);
        return (valueAndUnit[0] + (noUnitHeader ? " " + valueAndUnit[1] : "")).trim();
    }

    /**
     * Queries the meter's function and names the value columns after it, e.g. "D" and "Cp [F]".
     * Waits at most about 15 s for the reply; without one the previous function is kept.
     */
    public void setMeasDispFunctionAndUnits() {
        spHandler.resetValues();
        spHandler.sendSerialPort("FUNC:IMP?");
        try {
            for (int i = 0; spHandler.getValues().size() == 0 && i < 1500; i++) {
                Thread.sleep(10);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (spHandler.getValues().size() > 0) {
            functionStr = spHandler.getValues().get(0).trim();
        }
        // Set on the FX thread, as this runs on the logging task.
        Platform.runLater(() -> {
            colValue1.setText(header(1));
            colValue2.setText(header(0));
        });
        // Clears the function reply so it is not read as a measurement.
        spHandler.resetValues();
    }

    private String header(int i) {
        String name = FunctionUtils.getFunctions(functionStr)[i];
        String unit = FunctionUtils.getUnits(functionStr)[i];
        // dcr has no second value: its column stays without header.
        if (name == null || name.isEmpty()) {
            return "";
        }
        return name + (noUnitHeader || unit.isEmpty() ? "" : " [" + unit + "]");
    }

    /**
     * Function code the meter reported on the last setMeasDispFunctionAndUnits, e.g. "cpd".
     */
    public String getFunctionStr() {
        return functionStr;
    }

    public void clearTableView() {
        tableValues.clear();
    }

    /**
     * Sets whether units are appended to the values instead of the headers.
     */
    public void setNoUnitHeader(boolean noUnitHeader) {
        this.noUnitHeader = noUnitHeader;
    }

    public ObservableList<LogTableValue> getTableValues() {
        return tableValues;
    }

    /**
     * Shows a FileChooser and saves the table as CSV or XLSX, after the typed extension or else
     * the chosen filter.
     */
    public void showSaveDialog(MeasDispViewPresenter presenter) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Table");
        FileChooser.ExtensionFilter extFilterXLSX = new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");
        FileChooser.ExtensionFilter extFilterCSV = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().addAll(extFilterXLSX, extFilterCSV);
        fileChooser.setInitialFileName("results");
        File file = fileChooser.showSaveDialog(new Stage());
        // Dialog was cancelled
        if (file != null) {
            String name = file.getName().toLowerCase();
            saveTable(presenter, file, name.endsWith(".csv") || !name.endsWith(".xlsx") && fileChooser.getSelectedExtensionFilter() == extFilterCSV);
        }
    }

    /**
     * Writes the table with the meter settings of presenter in its first line to file.
     */
    private void saveTable(MeasDispViewPresenter presenter, File file, boolean csv) {
        measDispPresenter = presenter;
        try (FileOutputStream fop = new FileOutputStream(file)) {
            if (csv) {
                fop.write(tableToCSV().getBytes(StandardCharsets.UTF_8));
            } else {
                XSSFWorkbook workbook = tableToXLSX();
                workbook.write(fop);
                workbook.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            new Alert(Alert.AlertType.ERROR, ex.getMessage()).show();
        }
    }

    /**
     * The lines of an export: the meter settings, a blank line, the column headers, then the rows.
     */
    private List<String[]> tableLines() {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[] {"Function: " + measDispPresenter.getFunction(), "Range: " + measDispPresenter.getRange(),
                "Frequency: " + measDispPresenter.getFrequency() + " Hz", "Level: " + measDispPresenter.getLevel(),
                "Bias: " + measDispPresenter.getBias()});
        lines.add(new String[0]);
        lines.add(new String[] {colModus.getText(), colValue1.getText(), colValue2.getText()});
        for (LogTableValue value : tableValues) {
            lines.add(new String[] {value.getModus(), value.getValue1(), value.getValue2()});
        }
        return lines;
    }

    public String tableToCSV() {
        StringBuilder csv = new StringBuilder();
        for (String[] line : tableLines()) {
            csv.append(String.join(";", line)).append("\n");
        }
        return csv.toString();
    }

    public XSSFWorkbook tableToXLSX() {
        XSSFWorkbook myWorkBook = new XSSFWorkbook();
        XSSFSheet mySheet = myWorkBook.createSheet();
        List<String[]> lines = tableLines();
        for (int rownum = 0; rownum < lines.size(); rownum++) {
            Row row = mySheet.createRow(rownum);
            for (int cellnum = 0; cellnum < lines.get(rownum).length; cellnum++) {
                row.createCell(cellnum).setCellValue(lines.get(rownum)[cellnum]);
            }
        }
        return myWorkBook;
    }
}
