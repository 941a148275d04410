/*
 * Presents a JavaFX log table of meter readings received over a serial port, and exports it.
 * setMeasDispFunctionAndUnits first queries the device function through the shared serial handler,
 * which sets functionStr and the two value column headers. readAndSetTableValues then turns the
 * first buffered reply into one LogTable_ElemagValue row in tableValues, the list bound to
 * tableView. showSaveDialog stores the display presenter whose settings head both exports, then
 * writes tableValues as semicolon-separated CSV through tableToCSV or as a workbook through
 * tableToXLSX. The handler's value buffer is shared state: both query methods read its first
 * element and then reset it.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.tableValue.TableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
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

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class LogTableViewElemagPresenter implements Initializable {

    /**
     * Injected by the FXML loader before initialize runs; its columns and items are set only in
     * initTableView.
     */
    @FXML 
    private TableView tableView;

    /**
     * Created in initTableView; their header texts are also written into both exports as the
     * column header row.
     */
    private TableColumn<TableValue, String> colSerial;
    private TableColumn<TableValue, String> colValue1;
    private TableColumn<TableValue, String> colValue2;

    /**
     * Holds the device's reply to FUNC:IMP?; it stays null until setMeasDispFunctionAndUnits
     * receives a reply, and until then readAndSetTableValues fails and adds no row.
     */
    private String functionStr;

    private List<LogTable_ElemagValue> list = new ArrayList<>();
    /**
     * Rows shown in tableView and read by both exports; adding to this list adds a visible row.
     */
    private ObservableList<LogTable_ElemagValue> tableValues = FXCollections.observableArrayList(list);
    /**
     * Serial handler for index 0; readAndSetTableValues and setMeasDispFunctionAndUnits both read
     * its buffered replies from position 0.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    
    /**
     * When true, each value cell gets its unit appended after a space; the flag is also passed on
     * to UnitCalc.calcVal.
     */
    boolean noUnitHeader = false;
    
    /**
     * Used only when showAbsTime is requested; the formatted wall-clock time is stored in the
     * row's modus field.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String[] modModus = new String[2];

    /**
     * Set by showSaveDialog; tableToCSV and tableToXLSX read their header settings from it, so
     * they need showSaveDialog to have run first.
     */
    MeasDispViewPresenter measDispPresenter;

    /**
     * Joined as prefix then number into each row's S/N; if a part was never set, string
     * concatenation inserts the text null.
     */
    private String serialNumber;
    private String serialNumberPrefix;

    /**
     * Called by the FXML loader after injection, so tableView is already available to
     * initTableView here.
     */
    public void initialize(URL url, ResourceBundle rb) {
        initTableView();
    }

    public void initLoggingTable() {            
        modModus[0] = "Time";
        modModus[1] = "[s]";
    }

    /**
     * Initializes the table view for measuring named table values.
     */
    private void initTableView()  {

        // Headers start as S/N and two dashes; setMeasDispFunctionAndUnits later replaces the two
        // value headers.
        colSerial = new TableColumn("");
        colValue1 = new TableColumn("");
        colValue2 = new TableColumn("");


        colSerial.setMinWidth(300);
        // PropertyValueFactory looks up properties by these names, so serialNum, value1 and value2
        // must match the getters of LogTable_ElemagValue; the row's modus has no column.
        colSerial.setCellValueFactory(new PropertyValueFactory<>("serialNum"));
        colSerial.setText("S/N");

        colValue1.setMinWidth(300);
        colValue1.setCellValueFactory(new PropertyValueFactory<>("value1"));
        colValue1.setText("-");

        colValue2.setMinWidth(300);
        colValue2.setCellValueFactory(new PropertyValueFactory<>("value2"));
        colValue2.setText("-");

        tableView.getColumns().addAll(colSerial, colValue1, colValue2);
        // Binding the observable list makes every add or clear on tableValues show in the table.
        tableView.setItems(tableValues);
    }

    /**
     * Reads measurement values from measurement device and enter those into the table.
     * @param currentTime elapsed measurement time.
     * @param showAbsTime whether the absolute time is used instead of the elapsed time.
     */
    public void readAndSetTableValues(double currentTime, boolean showAbsTime) {
        try {
            // Returns without adding a row or resetting the buffer when nothing is buffered or the
            // first reply starts with 1:, so that reply is still there on the next call.
            if (spHandler.getValues().size() == 0 || spHandler.getValues().get(0).startsWith("1:")) {
                return;
            }

            // Non-dcr replies carry two comma-separated fields: field 1 with unit index 1 goes to
            // value1, and field 0 with unit index 0 goes to value2. A reply with fewer than two
            // fields throws, is caught below, and adds no row.
            if (!functionStr.equals("dcr")) {
                String[] tempValues = spHandler.getValues().get(0).split(",");
                
                // calcVal returns the value at index 0 and its unit at index 1; the unit is
                // appended only when noUnitHeader is true.
                String[] value1AndUnit1 = UnitCalc.calcVal(tempValues[1], noUnitHeader, FunctionUtils.getUnits(functionStr)[1]);
                String[] value2AndUnit2 = UnitCalc.calcVal(tempValues[0], noUnitHeader, FunctionUtils.getUnits(functionStr)[0]);

                if (!showAbsTime) {
                    // The elapsed time is stored as its decimal text in the row's modus field; for
                    // example, 2.5 becomes the string 2.5.
                    tableValues.add(new LogTable_ElemagValue(serialNumberPrefix + this.serialNumber, String.valueOf(currentTime),
                            value1AndUnit1[0]  + (noUnitHeader ? " " +  value1AndUnit1[1] : ""),
                            value2AndUnit2[0] + (noUnitHeader ? " " + (value2AndUnit2[1] != null ? value2AndUnit2[1] : "") : "")));
                } else {
                    tableValues.add(new LogTable_ElemagValue(serialNumberPrefix + this.serialNumber, sdf.format(new Timestamp(System.currentTimeMillis())),
                            value1AndUnit1[0]  + (noUnitHeader ? " " +  value1AndUnit1[1] : ""),
                            value2AndUnit2[0] + (noUnitHeader ? " " + (value2AndUnit2[1] != null ? value2AndUnit2[1] : "") : "")));
                }
                // refresh redraws the rows, and scrolling to the last index keeps the newest row
                // in view.
                tableView.refresh();
                tableView.scrollTo(tableView.getItems().size() - 1);

            } else {
                String[] tempValues = spHandler.getValues().get(0).split(",");
                // In dcr mode only field 0 is read.
                String[] value1AndUnit1 = UnitCalc.calcVal(tempValues[0], noUnitHeader, FunctionUtils.getUnits(functionStr)[0]);
                if (!showAbsTime) {
                    // The dcr reading lands under colValue2, whose header uses function and unit
                    // index 0, the same index the reading is converted with.
                    tableValues.add(new LogTable_ElemagValue(serialNumberPrefix + this.serialNumber, String.valueOf(currentTime), "",
                            value1AndUnit1[0] + (noUnitHeader ? " " + value1AndUnit1[1] : "")));
                } else {
                    // In absolute-time mode too the dcr reading goes in value2 and value1 stays empty.
                    tableValues.add(new LogTable_ElemagValue(serialNumberPrefix + this.serialNumber, sdf.format(new Timestamp(System.currentTimeMillis())), "",
                            value1AndUnit1[0] + (noUnitHeader ? " " + value1AndUnit1[1] : "")));
                }
                tableView.refresh();
                tableView.scrollTo(tableView.getItems().size() - 1);
            }
            // Reached only after a row was added; the early return and any exception skip this
            // reset.
            spHandler.resetValues();
        } catch (Exception ex) {
            // Any failure, such as a missing field or an unset functionStr, is only printed; the
            // table and the buffer are left as they were.
            ex.printStackTrace();
        }
    }

    /**
     * Displays current measurment function of the measuement device and
     * appends thesse to the column name in the table.
     */
    public void setMeasDispFunctionAndUnits() {

        // Query the current function from the device
        try {
            // Polls every 200 ms until at least one value arrives, for up to about 15 s.
            Thread.sleep(50);
            // The loop checks only that the buffer is non-empty, not what it holds.
            spHandler.sendSerialPort("FUNC:IMP?");
            for (int i = 0; spHandler.getValues().size() == 0 && i < 75; i++) {
                Thread.sleep(200);
            }
        } catch (InterruptedException ex) {
            // If interrupted, waiting stops and the code goes on with whatever is buffered.
            ex.printStackTrace();
        }

        // The first buffered response is taken as the function name. This must run before
        // readAndSetTableValues. Without a reply the previous function and headers stay.
        if (spHandler.getValues().size() > 0) {
            functionStr = spHandler.getValues().get(0);
            // Unit and function index 1 labels colValue1 and index 0 labels colValue2, matching
            // the field order used when rows are added. Set on the FX thread, as this runs on the
            // fetch task.
            Platform.runLater(() -> {
                // The lambda reads the functionStr field when it runs on the FX thread, not when
                // it is queued.
                colValue1.setText(FunctionUtils.getFunctions(functionStr)[1] + " [" + FunctionUtils.getUnits(functionStr)[1] + "]");
                colValue2.setText(FunctionUtils.getFunctions(functionStr)[0] + " [" +FunctionUtils.getUnits(functionStr)[0] + "]");
            });
        }

        // Runs whether or not a reply arrived.
        spHandler.resetValues();
    }

    /**
     * Clears the table.
     */
    public void clearTableView() {
        // Clearing the bound list empties the table and both later exports; the serial buffer is
        // not touched.
        this.tableValues.clear();
        tableView.refresh();
    }

    /**
     * Sets whether units are appended to the values in the table.
     * @param noUnitHeader 
     */
    public void setNoUnitHeader(boolean noUnitHeader) {
        this.noUnitHeader = noUnitHeader;
    }

    /**
     * Sets the serial number of the measurement device.
     * @param serialNumber device serialnumber.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
    
    /**
     * Sets the prefix of the measurement device serialnumber.
     * @param serialNumberPrefix prefix string.
     */
    public void setSerialNumberPrefix(String serialNumberPrefix) {
        this.serialNumberPrefix = serialNumberPrefix;
    }

    /**
     * Retrurns table values.
     * @return tableValues table values.
     */
    public ObservableList getTableValues() {
        // Returns the live list bound to the table, not a copy, so changes made through it show in
        // the view.
        return tableValues;
    }

    /**
     * Shows FileChooser and saves table values in CSV or XLSX file.
     */
    public void showSaveDialog(MeasDispViewPresenter presenter) {
        measDispPresenter = presenter;
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilterXLSX = new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");
        FileChooser.ExtensionFilter extFilterCSV = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().addAll(extFilterXLSX, extFilterCSV);
        fileChooser.setInitialFileName("results");
        // Show save file dialog
        File file = fileChooser.showSaveDialog(new Stage());
        // Dialog was cancelled
        if (file == null) {
            return;
        }
        FileOutputStream fop = null;
        try {
            // Opening the stream creates or truncates the chosen file; if that fails, an error
            // alert is shown and nothing is written.
            fop = new FileOutputStream(file);
            
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            new Alert(Alert.AlertType.ERROR, ex.getMessage()).show();
            return;
        }
        
        // The format follows the filter selected in the dialog, compared by identity; if neither
        // matches, the opened file is left empty.
        if (fileChooser.getSelectedExtensionFilter() == extFilterCSV) {
            try {
                // getBytes encodes the CSV text in the platform default charset.
                byte[] contentInBytes = tableToCSV().getBytes();
                fop.write(contentInBytes);
            } catch (IOException ex) {
                // Write failures are only printed; unlike a failure to open the file, they show no
                // alert.
                ex.printStackTrace();
            }
        } else if (fileChooser.getSelectedExtensionFilter() == extFilterXLSX) {
            // try-with-resources closes the workbook after it has been written into the open
            // stream.
            try (XSSFWorkbook workbook = tableToXLSX()) {
                workbook.write(fop);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            fop.flush();
            fop.close();
        }  catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fop != null) {
                    fop.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Analysis the table values and generates csv strings.
     * @return 
     */
    public String tableToCSV() {

        // Output is a settings line, a blank line, a header line of the three column titles, then
        // one line per row, all separated by semicolons.
        StringBuilder csv = new StringBuilder();

        // Frequency gets Hz appended, and each setting ends with a semicolon.
        csv.append("Function: " + measDispPresenter.getFunction() + ";")
                .append("Range: " + measDispPresenter.getRange() + ";")
                .append("Frequency: " + measDispPresenter.getFrequency() + " Hz;")
                .append("Level: " + measDispPresenter.getLevel() + ";")
                .append("Range: " + measDispPresenter.getRange() + ";")
                .append("Bias: " + measDispPresenter.getBias() + ";")
                .append("\n").append("\n");


        csv.append(colSerial.getText())
                .append(";").append(colValue1.getText())
                .append(";").append(colValue2.getText())
                .append("\n");

        // The chained maps only append each row's three fields with semicolons between them, and
        // forEach ends the line; a row with S/N A1, value1 1.5 and value2 2.0 gives A1;1.5;2.0.
        // The modus time is not exported.
        tableValues.stream().map((line) -> {
            csv.append(line.getSerialNum());
            return line;
        }).map((line) -> {
            csv.append(";");
            csv.append(line.getValue1());
            return line;
        }).map((line) -> {
            csv.append(";");
            csv.append(line.getValue2());
            return line;
        }).forEach((_item) -> {
            csv.append("\n");
        });

        return csv.toString();
    }
    
    /**
     * Analysis the table values and generates xlsx workbook.
     * @return XSSFWorkbook
     */
    public XSSFWorkbook tableToXLSX() {
            
        // Builds a new workbook with one sheet; the caller writes and closes it.
        XSSFWorkbook myWorkBook = new XSSFWorkbook();
        XSSFSheet mySheet = myWorkBook.createSheet();

       
        int rownum = mySheet.getLastRowNum() + 1; // -1 on a new sheet (POI 4+), so row 0
        int cellnum = 0;
        // Row 0 holds the six device settings, one per cell.
        Row row = mySheet.createRow(rownum++);
        
        Cell cell = row.createCell(cellnum++);
        cell.setCellValue("Function: " + measDispPresenter.getFunction());
        
        cell = row.createCell(cellnum++);
        cell.setCellValue("Range: " + measDispPresenter.getRange());
        
        cell = row.createCell(cellnum++);
        cell.setCellValue("Frequency: " + measDispPresenter.getFrequency());
        
        cell = row.createCell(cellnum++);
        cell.setCellValue("Level: " + measDispPresenter.getLevel());
        
        cell = row.createCell(cellnum++);
        cell.setCellValue("Range: " + measDispPresenter.getRange());
        
        cell = row.createCell(cellnum++);
        cell.setCellValue("Bias: " + measDispPresenter.getBias());
        
        cell = row.createCell(cellnum++);
        
        // rownum is 1 here, and the two increments leave rows 1 and 2 empty, so the header goes in
        // row 3 and data rows start at row 4.
        rownum++;
        rownum++;
        row = mySheet.createRow(rownum++);
        
        cellnum = 0;
        cell = row.createCell(cellnum++);
        cell.setCellValue(colSerial.getText());
        
        cell = row.createCell(cellnum++);
        cell.setCellValue(colValue1.getText());
        
        cell = row.createCell(cellnum++);
        cell.setCellValue(colValue2.getText());
        
        // Writes one row per table entry in list order, with S/N, value1 and value2 as text cells.
        for (LogTable_ElemagValue tablVal : tableValues) {
            row = mySheet.createRow(rownum++);
            cellnum = 0;
            
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getSerialNum());
            
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getValue1());
            
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getValue2());
        }
        return myWorkBook;
    }

}
