/*
 * Builds a ten-row bin table with bins 1 to 9 at indices 0 to 8 and an OUT row at index 9. addBin
 * fills in the limits, and each reading from the meter adds one to a count.
 * readAndSetMeasDispValues splits the first value string held by the serial handler on commas,
 * then reads the bin from one field: field 3, or field 2 when funcStr is "dcr". It increases that
 * row's count, shows the bin label, colours the pass or fail box and clears the handler's values.
 * Row access by index depends on initialize having created all ten rows.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable;

import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;

/**
 * This class represents the view presenter for the pass and fail table view.
 */
public class PassAndFailTableViewPresenter implements Initializable {

    @FXML
    TableView tableView;

    @FXML
    HBox hbFail, hbPass;

    @FXML
    Label lblPass, lblFail, lblBin;

    private List<PassAndFailTableValue> list = new ArrayList<>();
    private ObservableList<PassAndFailTableValue> tableValues;
    {
        // The table starts empty; its rows are added in initialize.
        tableValues = FXCollections.observableArrayList(list);
    }


    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

    TableColumn tblColBinNo, tblColHighLimt, tblColLowLimt, tblColCount;

    /**
     * Set through setFuncStr; it chooses which response field holds the bin.
     */
    private String funcStr = "";

    /**
     * sets the table column cellValueFactories, sets column width and adds the filled Columns to the table view. Also fill bin column with values and empty rest of table.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        this.tblColBinNo = new TableColumn("Bin No.");
        this.tblColHighLimt = new TableColumn("High Limit");
        this.tblColLowLimt = new TableColumn("Low Limit");
        this.tblColCount = new TableColumn("Count");

        tblColBinNo.setMinWidth(100);
        // The row class has only plain getters, so the cells do not observe later changes, and
        // each update calls tableView.refresh().
        tblColBinNo.setCellValueFactory(new PropertyValueFactory<>("bin"));

        tblColHighLimt.setMinWidth(300);
        tblColLowLimt.setMinWidth(300);
        tblColCount.setMinWidth(200);
        tblColHighLimt.setCellValueFactory(new PropertyValueFactory<>("highLimit"));
        tblColLowLimt.setCellValueFactory(new PropertyValueFactory<>("lowLimit"));
        tblColCount.setCellValueFactory(new PropertyValueFactory<>("count"));


        // Low Limit is placed before High Limit, whatever order the columns were created in.
        tableView.getColumns().addAll(tblColBinNo, tblColLowLimt, tblColHighLimt, tblColCount);

        //Empty Table
        for(int i = 1; i < 10; i++){
            // Counts start empty, so addBin must set a bin's count to "0" before a reading can add
            // to it.
            tableValues.add(new PassAndFailTableValue(String.valueOf(i), "-", "-", ""));
        }
        tableValues.add(new PassAndFailTableValue("OUT", "", "", "0"));

        tableView.setItems(tableValues);


    }

    public void addBin(String no, String highLimit, String lowLimit){
        // Bin "1" maps to index 0. Text that is not a number throws NumberFormatException, and a
        // number outside 1 to 10 throws an index exception.
        PassAndFailTableValue tblVal = tableValues.get(Integer.parseInt(no) - 1);
        tblVal.setHighLimit(highLimit);
        tblVal.setLowLimit(lowLimit);
        tblVal.setCount("0");
        tableView.refresh();
    }


    public ObservableList<PassAndFailTableValue> getTableValues() {
        return tableValues;
    }

    public void readAndSetMeasDispValues() {
        // The handler's value list must not be empty, because element 0 is read.
        String[] tempValues = spHandler.getValues().get(0).split(",");

        for(int i = 0; i < tempValues.length; i++){
            tempValues[i] = tempValues[i].trim();
        }

        // For example, "a, b, c, +3" trims to field 3 = "+3"; with "dcr", field 2 is used.
        int index = 3;
        if(funcStr.equals("dcr")){
            index = 2;
        }


        // A field starting with "0" or "+0" means fail and goes to the OUT row.
        if(tempValues[index].substring(0, 1).equals("0") || (tempValues[index].length() > 1 && tempValues[index].substring(0, 2).equals("+0"))){
            lblBin.setText("BIN OUT");
            hbFail.setStyle("-fx-background-color: red;");

            // Index 9 is the OUT row.
            PassAndFailTableValue tblVal = tableValues.get(9);
            tblVal.setCount(String.valueOf(Integer.parseInt(tblVal.getCount()) + 1));
            tableView.refresh();

        }else{

            // A one-character field is the bin itself; otherwise its second character is used, so
            // "+3" gives "3", which is row index 2.
            String binStr = tempValues[index].substring(0, 1);

            if(tempValues[index].length() > 1){
                binStr = tempValues[index].substring(1, 2);
            }

            lblBin.setText("BIN " + binStr);
            // Only one box is coloured here; resetLabel sets both boxes back to white.
            hbPass.setStyle("-fx-background-color: green;");

            PassAndFailTableValue tblVal = tableValues.get(Integer.parseInt(binStr) - 1);
            tblVal.setCount(String.valueOf(Integer.parseInt(tblVal.getCount()) + 1));
            tableView.refresh();
        }

        // Clears the handled reading so the next call only sees new data.
        spHandler.resetValues();
    }

    public void resetLabel(){
        lblBin.setText("BIN -");
        hbFail.setStyle("-fx-background-color: white;");
        hbPass.setStyle("-fx-background-color: white;");
    }

    public void resetBins(){
        // Counts become "-", so each bin needs addBin again before it can be counted; the OUT
        // count goes back to "0".
        for(int i = 0; i < 9; i++) {
            PassAndFailTableValue tblVal = tableValues.get(i);
            tblVal.setHighLimit("-");
            tblVal.setLowLimit("-");
            tblVal.setCount("-");
        }
        tableValues.get(9).setCount("0");
        tableView.refresh();
    }

    public ObservableList<TableColumn> getTableCols(){
        // Returns the table's live column list, not a copy.
        return tableView.getColumns();
    }



    public void setFuncStr(String funcStr) {
        this.funcStr = funcStr;
    }
}
