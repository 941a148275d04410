/*
 * Shows comparator readings from an LCR meter, reached over a serial port, as table rows and
 * exports them as CSV or XLSX. Before readings are added, queryFunction (through
 * initMeasurementFunction) or setFuncStr sets the active function, which picks the unit and the
 * status field. setMeasDispFunctionAndUnits puts the function name and unit into the value column
 * header. The query steps send a command, wait for the shared handler's value list to fill, read
 * its first entry and then empty the list, and readAndSetTableValues reads and empties that same
 * list. Exports also write the setup taken from the measurement display presenter that is passed
 * to showSaveDialog.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable;

import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.tableValue.TableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class IncrementalPassFailTablePresenter implements Initializable {

    @FXML
    private TableView tableView;

    @Inject
    EventBus eventBus;

    /**
     * These columns are built in initTableView, not in FXML. PropertyValueFactory resolves a name
     * such as measType to getMeasType on the row object when the row has no measTypeProperty
     * method.
     */
    private TableColumn<TableValue, String> colMeasType;
    private TableColumn<TableValue, String> colSerial;
    private TableColumn<TableValue, String> colValue1;
    private TableColumn<TableValue, String> colLowLimVal1;
    private TableColumn<TableValue, String> colHighLimVal1;
    private TableColumn<TableValue, String> colResultVal1;
    private TableColumn<TableValue, String> colValue2;
    private TableColumn<TableValue, String> colLowLimVal2;
    private TableColumn<TableValue, String> colHighLimVal2;
    private TableColumn<TableValue, String> colResultVal2;

    private List<IncrementalComparatorTableValue> list = new ArrayList<IncrementalComparatorTableValue>();
    /**
     * These are the rows that tableView shows and that both exports write; readAndSetTableValues
     * appends to them and clearTableView empties them.
     */
    private ObservableList<IncrementalComparatorTableValue> tableValues = FXCollections.observableArrayList(list);

    /**
     * Replies from the meter collect in this handler's value list; each method here reads the
     * first entry and then resets the list.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    /**
     * Passed to UnitCalc.calcVal when a reading's value field is converted, so it must be set
     * before readings arrive.
     */
    boolean noUnitHeader = false;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String[] modModus = new String[2];

    MeasDispViewPresenter measDispPresenter;

    private String functionStr;
    private String serialNumber;
    private String serialNumberPrefix;
    private String highLimit;
    private String lowLimit;
    /**
     * The active function, as reported by the meter or passed to setFuncStr; readAndSetTableValues
     * uses it to choose the unit and to find the status field.
     */
    private String funcStr = "";
    /**
     * Holds the last comparison outcome, "pass" or "fail" once a reading has been processed.
     */
    String result = "-";
    int intResult;
    int num = 10;
    int pow = 0;
    double highLim;
    double lowLim;
    double measuredValue;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The columns must exist before setMeasDispFunctionAndUnits renames colValue1.
        initTableView();
    }

    public void initMeasurementFunction() {

        // Call this, or setFuncStr, before readAndSetTableValues, because funcStr picks both the
        // unit and the status index.
        queryFunction();
    }

    private void initTableView() {

        colMeasType = new TableColumn("");
        colSerial = new TableColumn("");
        colValue1 = new TableColumn("");
        colLowLimVal1 = new TableColumn("");
        colHighLimVal1 = new TableColumn("");
        colResultVal1 = new TableColumn("");

        colMeasType.setMinWidth(70);
        colMeasType.setCellValueFactory(new PropertyValueFactory<TableValue, String>("measType"));
        colMeasType.setText("MeasType");

        colSerial.setMinWidth(70);
        colSerial.setCellValueFactory(new PropertyValueFactory<TableValue, String>("serialNum"));
        colSerial.setText("S/N");

        colValue1.setMinWidth(100);
        colValue1.setPrefWidth(230);
        colValue1.setCellValueFactory(new PropertyValueFactory<TableValue, String>("value1"));
        colValue1.setText("Actual Value");

        colLowLimVal1.setMinWidth(100);
        colLowLimVal1.setPrefWidth(230);
        colLowLimVal1.setCellValueFactory(new PropertyValueFactory<TableValue, String>("lowLimit"));
        colLowLimVal1.setText("Low Limit");

        colHighLimVal1.setMinWidth(100);
        colHighLimVal1.setPrefWidth(230);
        colHighLimVal1.setCellValueFactory(new PropertyValueFactory<TableValue, String>("highLimit"));
        colHighLimVal1.setText("High Limit");

        colResultVal1.setMinWidth(70);
        colResultVal1.setCellValueFactory(new PropertyValueFactory<TableValue, String>("result"));
        // Colours the result cell by its text. The else branch clears both text and style, so a
        // reused cell that once showed pass or fail does not keep that look when it becomes empty
        // or holds another value.
        colResultVal1.setCellFactory(column -> {
            return new TableCell<TableValue, String>() {
                @Override
                protected void updateItem(String result, boolean empty) {
                    super.updateItem(result, empty);

                    if (result == "pass") {
                        setText("pass");
                        setStyle("-fx-background-color: green; -fx-text-fill: white; -fx-font-weight: bold;");
                    } else if (result == "fail") {
                        setText("fail");
                        setStyle("-fx-background-color: red; -fx-text-fill: white; -fx-font-weight: bold;");
                    } else {
                        setStyle("");
                        setText("");
                    }
                }
            };
        });
        colResultVal1.setText("Result");

        tableView.getColumns().addAll(colMeasType, colSerial, colValue1, colLowLimVal1, colHighLimVal1, colResultVal1);
        // Because the observable list is bound here, rows that are added or cleared show up
        // without rebuilding the table.
        tableView.setItems(tableValues);
    }

    public void setNoUnitHeader(boolean noUnitHeader) {

        this.noUnitHeader = noUnitHeader;
    }

    /*
     * Properties 
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSerialNumberPrefix(String serialNumberPrefix) {
        this.serialNumberPrefix = serialNumberPrefix;
    }

    /**
     * The limit is stored as given and copied into each new row. It plays no part in pass or fail,
     * which comes only from the meter's status field.
     */
    public void setHighLimit(String highLimit) {
        this.highLimit = highLimit;
    }

    public void setLowLimit(String lowLimit) {
        this.lowLimit = lowLimit;
    }

    /**
     * Turns the first reply in the handler's list into one table row. Field 0 is the measured
     * value, and field 3, or field 2 for the "dcr" function, is the comparator status.
     */
    public void readAndSetTableValues() {

        try {
            System.out.println("Einträge: " + spHandler.getValues().size());
            System.out.println("Inhalt des Eintrags: " + spHandler.getValues());
            System.out.println("Funktion: " + funcStr);

            String[] tempValues = spHandler.getValues().get(0).split(",");
            for (int i = 0; i < tempValues.length; i++) {
                System.out.println("tempValues " + i + ": " + tempValues[i]);
            }
            // Alle encodierte Einheiten (ex. d01h oder +1.0PRXU-99..) umrechnen zu lesbaren Zahlensweg
            String[] value1AndUnit1 = UnitCalc.calcVal(tempValues[0], noUnitHeader, FunctionUtils.getUnits(funcStr)[0]);
            System.out.println(value1AndUnit1[0] + " " + value1AndUnit1[1]);

            // Index of the status field. Example: for the reply a,b,c,+0 under any function other
            // than dcr, index 3 holds "+0", which the test below reads as fail; a 1 there would
            // give pass. The length check stops substring(0, 2) from throwing when the status is
            // one character long.
            int index = 3;
            if (funcStr.equals("dcr")) {
                index = 2;

            }

            // Vergleichsstatus auswerten: "0" bzw. "+0" bedeutet fail
            if (tempValues[index].substring(0, 1).equals("0") || (tempValues[index].length() > 1 && tempValues[index].substring(0, 2).equals("+0"))) {
                result = "fail";
            } else {
                result = "pass";
            }

            // Consumes the reply so that the next reading's reply becomes the first entry.
            spHandler.resetValues();

            // The serial column is the prefix followed by the number. The value column joins the
            // converted number and unit with a space. The limits are the strings last passed to
            // the setters, shown unchanged.
            tableValues.add(new IncrementalComparatorTableValue(funcStr, serialNumberPrefix + serialNumber, value1AndUnit1[0] + " " + value1AndUnit1[1], "val2", highLimit, lowLimit, result));
            tableView.refresh();
            // Scrolls so the newest row stays visible.
            tableView.scrollTo((tableView.getItems().size() - 1));
            spHandler.resetValues();
        } catch (Exception ex) {
            // An empty reply list also ends up here through get(0), and no row is added.
            ex.printStackTrace();
            // A reply with too few fields is dropped, so it is not read again later.
            spHandler.resetValues();
        }
    }

    public void setMeasDispFunctionAndUnits() {

        /*
         * Spalten Werte anpassen
         */
        try {

            // Queries the active function and waits (about 15 s at most) for the reply before
            // changing the value column header.
            Thread.sleep(50);
            spHandler.sendSerialPort("FUNC:IMP?");

            /*
             * Warten bis Messwerte gefüllt sind
             */
            int i = 0;
            // The loop ends at the first reply; 75 polls of 200 ms give the 15 s limit.
            while (spHandler.getValues().size() == 0 && i < 75) {
                Thread.sleep(200);
                i++;
            }

        } catch (InterruptedException e) {
            // If interrupted, the wait stops, and whatever is in the list by then is still used
            // below.
            e.printStackTrace();
        }

        // Without a reply the header is left as it was.
        if (spHandler.getValues().size() > 0) {
            // The header takes the first element of the name and unit arrays from FunctionUtils,
            // in the form Name [unit].
            functionStr = spHandler.getValues().get(0);

            colValue1.setText(FunctionUtils.getFunctions(functionStr)[0] + " [" + FunctionUtils.getUnits(functionStr)[0] + "]");
        }
        // Empties the list so the next query or reading starts fresh.
        spHandler.resetValues();
    }

    public void clearTableView() {

        // Clears only the displayed rows; the meter is not contacted.
        tableValues.clear();
        tableView.refresh();
    }

    public ObservableList getTableValues() {
        return this.tableValues;
    }

    private void queryFunction() {
        try {
            // Switches the meter to its measurement page, then empties the list after 100 ms, so
            // nothing left from that command is read as the function.
            spHandler.sendSerialPort("DISP:PAGE MEAS");
            Thread.sleep(100);
            spHandler.resetValues();
            Thread.sleep(100);
            spHandler.sendSerialPort("FUNC:IMP?");
            waitForResult();
            
            // If no reply came, funcStr keeps its earlier value.
            if (spHandler.getValues().size()>0) {
            	funcStr = spHandler.getValues().get(0);
            	System.out.println("Aktive Funktion: " + funcStr);
            }
            
        } catch (InterruptedException e) {
            e.printStackTrace();

        }
        spHandler.resetValues();
        
    }

    /**
     * Wartet so lange bis Daten in SerPort-Liste eintragen werden
     */
    private int waitForResult() {

        // Returns the number of 1 ms sleeps taken: 0 when a reply was already there, 15000 when
        // none came, and 0 if interrupted. Each sleep lasts at least 1 ms, so a full wait takes at
        // least 15 s.
        int i = 0;
        try {

            while ((spHandler.getValues().size() == 0) && (i < 15000)) {
                Thread.sleep(1);
                i++;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 0;
        }

        return i;
    }

    /**
     * Lets another pane pass in the active function, so queryFunction does not have to ask the
     * meter.
     */
    public void setFuncStr(String funcStr) {

        this.funcStr = funcStr;
        System.out.println("Aktive Funktion weitergereicht an Tabelle " + funcStr);
    }

    /**
     * The display presenter is kept because tableToCSV and tableToXLSX read function, range,
     * frequency, level and bias from it.
     */
    public void showSaveDialog(MeasDispViewPresenter measDispPresenter) {

        this.measDispPresenter = measDispPresenter;

        FileChooser fileChooser = new FileChooser();
        //Set extension filter
        FileChooser.ExtensionFilter extFilterXLSX = new FileChooser.ExtensionFilter("XLSX files (*.xlsx)", "*.xlsx");
        FileChooser.ExtensionFilter extFilterCSV = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");

        fileChooser.getExtensionFilters().addAll(extFilterXLSX, extFilterCSV);
        fileChooser.setInitialFileName("results");

        //Show save file dialog
        File file = fileChooser.showSaveDialog(new Stage());
        // If the dialog is cancelled, nothing is written.
        if (file == null) {
            return;
        }

        FileOutputStream fop = null;
        try {
            // Opening the stream creates or truncates the file, so the check below finds the file
            // already there.
            fop = new FileOutputStream(file);
            // if file doesn't exists, then create it
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // Failures to open the file are shown to the user; failures while writing below are
            // only printed.
            new Alert(Alert.AlertType.ERROR, ex.getMessage()).show();
            return;
        }
        // The format follows the filter chosen in the dialog, not the file name. If neither filter
        // is selected, nothing is written and the file is left empty.
        if (fileChooser.getSelectedExtensionFilter() == extFilterCSV) {
            try {
                byte[] contentInBytes = tableToCSV().getBytes();
                fop.write(contentInBytes);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (fileChooser.getSelectedExtensionFilter() == extFilterXLSX) {
            // try-with-resources closes the workbook after writing; the stream stays open until it
            // is closed below.
            try (XSSFWorkbook workbook = tableToXLSX()) {
                workbook.write(fop);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            fop.flush();
            fop.close();
        } catch (IOException ex) {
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
     * Builds semicolon-separated text: a settings line, a blank line, a header row, then one line
     * per row. The MeasType column is not exported.
     */
    public String tableToCSV() {

        StringBuilder csv = new StringBuilder();

        // Append generated settings
        csv.append("Function: " + measDispPresenter.getFunction() + ";")
                .append("Range: " + measDispPresenter.getRange() + ";")
                .append("Frequency: " + measDispPresenter.getFrequency() + " Hz;")
                .append("Level: " + measDispPresenter.getLevel() + ";")
                .append("Range: " + measDispPresenter.getRange() + ";")
                .append("Bias: " + measDispPresenter.getBias() + ";")
                .append("\n").append("\n");

        //Append column names
        csv.append(colSerial.getText()).append(";")
                .append(colValue1.getText()).append(";")
                .append(colLowLimVal1.getText()).append(";")
                .append(colHighLimVal1.getText()).append(";")
                .append(colResultVal1.getText()).append("\n");
        // In a sequential stream each row passes through every map step before the next row
        // starts, so a row's five fields stay together and forEach ends its line. Example: serial
        // SN1, value 1.2 mF, limits 1.0 and 1.5, and pass give SN1;1.2 mF;1.0;1.5;pass.
        tableValues.stream()
                .map(val -> {
                    csv.append(val.getSerialNum());
                    return val;
                })
                .map(val -> {
                    csv.append(";");
                    csv.append(val.getValue1());
                    return val;
                })
                .map(val -> {
                    csv.append(";");
                    csv.append(val.getLowLimit());
                    return val;
                })
                .map(val -> {
                    csv.append(";");
                    csv.append(val.getHighLimit());
                    return val;
                })
                .map(val -> {
                    csv.append(";");
                    csv.append(val.getResult());
                    return val;
                })
                .forEach(item -> csv.append("\n"));
        return csv.toString();
    }

    /**
     * Builds the same layout as tableToCSV in one sheet, with one cell per field. The caller must
     * close the returned workbook.
     */
    public XSSFWorkbook tableToXLSX() {

        XSSFWorkbook myWorkBook = new XSSFWorkbook();
        XSSFSheet mySheet = myWorkBook.createSheet();
        int rownum = mySheet.getLastRowNum() + 1; // -1 on a new sheet (POI 4+), so row 0
        int cellnum = 0;

        // Row 0 holds the settings in cells 0 to 5; the cell created after Bias stays empty.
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

        // Skipping two indices leaves rows 1 and 2 empty, so the header falls on row 3 and data
        // rows start at row 4.
        rownum++;
        rownum++;

        row = mySheet.createRow(rownum++);
        cellnum = 0;

        //Append column names
        cell = row.createCell(cellnum++);
        cell.setCellValue(colSerial.getText());
        cell = row.createCell(cellnum++);
        cell.setCellValue(colValue1.getText());
        cell = row.createCell(cellnum++);
        cell.setCellValue(colLowLimVal1.getText());
        cell = row.createCell(cellnum++);
        cell.setCellValue(colHighLimVal1.getText());
        cell = row.createCell(cellnum++);
        cell.setCellValue(colResultVal1.getText());

        // Values are written as strings, so numbers with units stay as text in the sheet.
        for (IncrementalComparatorTableValue tablVal : tableValues) {
            row = mySheet.createRow(rownum++);
            cellnum = 0;

            //Append values
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getSerialNum());
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getValue1());
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getLowLimit());
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getHighLimit());
            cell = row.createCell(cellnum++);
            cell.setCellValue(tablVal.getResult());

        }
        return myWorkBook;
    }

}
