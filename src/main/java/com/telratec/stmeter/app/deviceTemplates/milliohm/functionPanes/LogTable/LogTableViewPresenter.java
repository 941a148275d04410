package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableValue;
import com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.milliohm.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Log table of the milliohm meter (time, R and/or T), filled from the meter's replies and
 * exported as a semicolon-separated CSV or an XLSX workbook.
 */
public class LogTableViewPresenter implements Initializable {

    @FXML
    private TableView<LogTableValue> tableView;

    private TableColumn<LogTableValue, String> colTime;
    private TableColumn<LogTableValue, String> colValue1;
    private TableColumn<LogTableValue, String> colValue2;

    /**
     * Command code of the logged function, e.g. "RT".
     */
    private String functionStr;

    private ObservableList<LogTableValue> tableValues = FXCollections.observableArrayList();
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

    /**
     * When true, each value cell carries its prefixed unit and the headers carry none.
     */
    boolean noUnitHeader = false;

    MeasDispViewPresenter measDispPresenter;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colTime = column("modus");
        colValue1 = column("value1");
        colValue2 = column("value2");
        tableView.getColumns().addAll(colTime, colValue1, colValue2);
        tableView.setItems(tableValues);
    }

    private TableColumn<LogTableValue, String> column(String property) {
        TableColumn<LogTableValue, String> column = new TableColumn<>("-");
        column.setMinWidth(200);
        column.setCellValueFactory(new PropertyValueFactory<>(property));
        return column;
    }

    public void initLoggingTable() {
        colTime.setText("Time [s]");
    }

    /**
     * Names the value columns after the function, e.g. "R [Ω]" and "T [°C]" for "RT".
     *
     * @param functionStr command code of the function
     */
    public void setMeasDispFunctionAndUnits(String functionStr) {
        this.functionStr = functionStr;
        String[] functions = FunctionUtils.getFunctions(functionStr);
        String[] units = FunctionUtils.getUnits(functionStr);
        colValue1.setText(header(functions[0], units[0]));
        colValue2.setText(header(functions[1], units[1]));
    }

    private String header(String function, String unit) {
        return (noUnitHeader || function.isEmpty()) ? function : function + " [" + unit + "]";
    }

    /**
     * Adds a row from the meter's reply ("R", "R,T" or "T") and resets the handler's values.
     *
     * @param currentTime elapsed logging time in seconds
     */
    public void readAndSetTableValues(double currentTime) {
        if (spHandler.getValues().isEmpty()) {
            return;
        }
        String[] values = spHandler.getValues().get(0).split(",");
        String[] units = FunctionUtils.getUnits(functionStr);
        String[] cells = {"", ""};
        for (int i = 0; i < values.length && i < 2 && !units[i].isEmpty(); i++) {
            // Prefixes only where the unit goes into the cell, and never on °C.
            String[] valueAndUnit = UnitCalc.calcVal(values[i], noUnitHeader && !units[i].equals("\u00b0C"), units[i]);
            cells[i] = valueAndUnit[0].trim() + (noUnitHeader ? " " + valueAndUnit[1] : "");
        }
        tableValues.add(new LogTableValue(String.valueOf(currentTime), cells[0], cells[1]));
        tableView.scrollTo(tableValues.size() - 1);
        spHandler.resetValues();
    }

    public void clearTableView() {
        tableValues.clear();
    }

    public void setNoUnitHeader(boolean noUnitHeader) {
        this.noUnitHeader = noUnitHeader;
    }

    /**
     * Shows a FileChooser and saves the table as CSV (name ending in .csv, or the CSV filter) or
     * XLSX.
     *
     * @param presenter measurement display whose function heads the file
     */
    public void showSaveDialog(MeasDispViewPresenter presenter) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilterXLSX = new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");
        FileChooser.ExtensionFilter extFilterCSV = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().addAll(extFilterXLSX, extFilterCSV);
        fileChooser.setTitle("Save Table");
        fileChooser.setInitialFileName("results");
        File file = fileChooser.showSaveDialog(new Stage());
        if (file != null) {
            saveTable(file, presenter, file.getName().endsWith(".csv")
                    || (!file.getName().endsWith(".xlsx") && fileChooser.getSelectedExtensionFilter() == extFilterCSV));
        }
    }

    /**
     * Writes the table to the file, as CSV or as XLSX.
     */
    public void saveTable(File file, MeasDispViewPresenter presenter, boolean csv) {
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
     * The lines of both exports: the function, a blank line, the headers, then one line per row.
     */
    private List<String[]> tableLines() {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{"Function: " + measDispPresenter.getFunction()});
        lines.add(new String[0]);
        lines.add(new String[]{colTime.getText(), colValue1.getText(), colValue2.getText()});
        tableValues.forEach(row -> lines.add(new String[]{row.getModus(), row.getValue1(), row.getValue2()}));
        return lines;
    }

    public String tableToCSV() {
        StringBuilder csv = new StringBuilder();
        tableLines().forEach(line -> csv.append(String.join(";", line)).append("\n"));
        return csv.toString();
    }

    /**
     * Every cell is written as text, as the table shows it.
     */
    public XSSFWorkbook tableToXLSX() {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet();
        List<String[]> lines = tableLines();
        for (int r = 0; r < lines.size(); r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < lines.get(r).length; c++) {
                row.createCell(c).setCellValue(lines.get(r)[c]);
            }
        }
        return workbook;
    }
}
