/*
 * Runs the hipot test plan screen. It binds the table columns to HPTestPlanTableValue getters by
 * name, colours the result cells by status, and puts a chart button in the action column of device
 * rows that passed. Clicking that button opens the injected GraphView window and gives that row's
 * samples and function to its GraphPresenter. Other code adds rows with addTableValue, changes
 * them through the row setters, and sets the labels. Because the columns do not observe the rows,
 * those callers must then call refreshTableView or resetResults.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan;

import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.graph.GraphPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.graph.GraphView;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import javax.inject.Inject;

public class HPTestPlanViewPresenter implements Initializable {
    @FXML
    Label lblMeasFunc1;
    @FXML
    Label lblMeasFunc2;
    @FXML
    Label lblMeasValue1;
    @FXML
    Label lblMeasValue1Unit;
    @FXML
    Label lblMeasValue2;
    @FXML
    Label lblMeasValue2Unit;
    @FXML
    Label lblHighLimit;
    @FXML
    Label lblLowLimit;
    @FXML
    TableColumn tblColName;
    @FXML
    TableColumn tblColFunc;
    @FXML
    TableColumn tblColMaxVal;
    @FXML
    TableColumn tblColMinVal;
    @FXML
    TableColumn tblColResult;
    @FXML
    TableColumn tblColMaxVolt;
    @FXML
    TableColumn tblColAction;
    @FXML
    TableView<HPTestPlanTableValue> tableView;




    /**
     * This backing list is shown by tableView. Its size also gives the number for each new row.
     */
    private ObservableList<HPTestPlanTableValue> tableValues = FXCollections.observableArrayList();

    @Inject
    GraphView graphView;

    public HPTestPlanViewPresenter() {}

    @Override
    public void initialize(URL url, ResourceBundle rb) {


        tableView.setItems(tableValues);

        // The row class has no nameProperty() style methods, so PropertyValueFactory falls back to
        // the getters and reads each value only when a cell updates. A later setter call shows
        // only after refreshTableView.
        tblColName.setCellValueFactory(new PropertyValueFactory<HPTestPlanTableValue,String>("name"));
        tblColFunc.setCellValueFactory(new PropertyValueFactory<HPTestPlanTableValue,String>("function"));
        tblColMaxVal.setCellValueFactory(new PropertyValueFactory<HPTestPlanTableValue,String>("maxValue"));
        tblColMinVal.setCellValueFactory(new PropertyValueFactory<HPTestPlanTableValue,String>("minValue"));
        tblColMaxVolt.setCellValueFactory(new PropertyValueFactory<HPTestPlanTableValue,String>("maxVoltage"));
        tblColResult.setCellValueFactory(new PropertyValueFactory<HPTestPlanTableValue,String>("result"));
        // Only the exact strings "PASS", "FAIL", "TEST" and "REPEAT TEST" set colours here. Any
        // other value, such as "-" or "", is shown plain, so a reused cell drops its old colour.
        tblColResult.setCellFactory(column -> {
            return new TableCell<HPTestPlanTableValue, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    // The super call must run first so the cell's item and empty state are current
                    // before text and style are set.
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        switch (item) {
                            case "PASS":
                                setText(item);
                                setTextFill(Color.web("0xffffff"));
                                setStyle("-fx-background-color: green");
                                break;
                            case "FAIL":
                                setText(item);
                                setTextFill(Color.web("0xffffff"));
                                setStyle("-fx-background-color: #dc0101");
                                break;
                            case "TEST":
                                setText(item);
                                setTextFill(Color.web("0x939498"));
                                setStyle("-fx-background-color: #e6e600");
                                break;
                            case "REPEAT TEST":
                                setText(item);
                                setTextFill(Color.web("0x939498"));
                                setStyle("-fx-background-color: #e6e600");
                                break;
                            default:
                                setText(item);
                                setTextFill(Color.BLACK);
                                setStyle("");
                        }

                    } else {
                        // Empty rows clear text and style, so a reused cell keeps no colour from
                        // an earlier row.
                        setText(null);
                        setStyle("");
                    }
                }
            };
        });
        // No getter matches "+", so cells in this column get a null item. The factory below looks
        // up the row by index instead of using the item.
        tblColAction.setCellValueFactory(new PropertyValueFactory<HPTestPlanTableValue,String>("+"));

        // Each cell gets its own button and its own handle on the graph presenter.
        Callback<TableColumn<HPTestPlanTableValue, String>, TableCell<HPTestPlanTableValue, String>> cellFactory = new Callback<TableColumn<HPTestPlanTableValue, String>, TableCell<HPTestPlanTableValue, String>>() {
            @Override
            public TableCell call(final TableColumn<HPTestPlanTableValue, String> param) {
                final TableCell<HPTestPlanTableValue, String> cell = new TableCell<HPTestPlanTableValue, String>() {

                    final Button btn = new Button();

                    // The cast expects the GraphView's presenter to be a GraphPresenter.
                    final GraphPresenter graphPresenter = (GraphPresenter) graphView.getPresenter();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        btn.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.LINE_CHART));
                        HPTestPlanTableValue val = null;
                        // The item here is null, so the row is found through the cell index. The
                        // bounds check guards against indexes of empty filler rows past the end of
                        // the list.
                        final int index = getIndex();
                        if (index >= 0 && index < getTableView().getItems().size()) {
                            val = getTableView().getItems().get(index);
                        }
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // The button appears only when the function contains "Device:" and the
                            // result is exactly "PASS". Non-device rows from addTableValue start
                            // with an empty result, so they get no button until their result is
                            // set to "PASS".
                            if(val != null && val.getFunction().contains("Device:") && val.getResult().equals("PASS")) {
                                HPTestPlanTableValue valFin = val;
                                // The handler is set again on each update, so a reused cell always
                                // graphs the row it currently shows.
                                btn.setOnAction(event -> {
                                    // The window is opened first, and then the charts are filled
                                    // with this row's samples, which replace any earlier series.
                                    graphView.openInWindow(false);
                                    graphPresenter.setData(valFin.getMeasVals(), valFin.getFunction());
                                });
                                setGraphic(btn);
                                setText(null);
                            } else {
                                setGraphic(null);
                                setText(null);
                            }
                        }
                    }
                    
                };
                return cell;
            }
        };
        tblColAction.setCellFactory(cellFactory);
    }

    @FXML
    public void handle() {

    }

    // sets text for labels description of current test plan
    public void setLblMeasFunc(String func1, String func2) {
        lblMeasFunc1.setText(func1);
        lblMeasFunc2.setText(func2);
    }
    /**
     * Fills both measured value labels and their unit labels as two value and unit pairs.
     */
    public void setLblMeasValueAndUnit(String val1, String unit1, String val2, String unit2) {
        lblMeasValue1.setText(val1);
        lblMeasValue1Unit.setText(unit1);
        lblMeasValue2.setText(val2);
        lblMeasValue2Unit.setText(unit2);
    }
    /**
     * Sets the high and low limit labels to the given strings as they are.
     */
    public void setLblLimitsValuesAndUnits(String highLimit , String lowLimit) {
        lblHighLimit.setText(highLimit);
        lblLowLimit.setText(lowLimit);
    }

    // adds testplan value to table view
    public void addTableValue(String name, String function, boolean isDeviceTest) {
        // Device rows start with "-" in max, min, result and max voltage, and other rows start
        // with empty strings. The number is the list size plus one, so the third row added gets
        // "3".
        if(isDeviceTest) {
            tableValues.addAll(new HPTestPlanTableValue(String.valueOf(tableValues.size() + 1), name, function, "-", "-", "-", "-"));
        } else {
            tableValues.addAll(new HPTestPlanTableValue(String.valueOf(tableValues.size() + 1), name, function, "", "", "", ""));
        }
    }

    // resets all test plan results and min/max values to "-"
    public void resetResults() {
        // Every row is reset, including non-device rows that began with empty strings. Max voltage
        // is left as it was.
        for(HPTestPlanTableValue row : tableValues) {
            row.setResult("-");
            row.setMaxValue("-");
            row.setMinValue("-");
        }
        refreshTableView();
    }

    // getter
    public ObservableList getTableValues() {return tableValues; }

    //refresher
    public void refreshTableView() {
        // Makes the table rebuild its cells, which runs updateItem again and picks up values
        // changed through the row setters.
        tableView.refresh();
    }
}
