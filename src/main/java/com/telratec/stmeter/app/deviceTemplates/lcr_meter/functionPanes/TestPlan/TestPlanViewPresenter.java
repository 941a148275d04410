/*
 * Drives the test plan pane: a table listing each planned test with its limits and result, plus
 * labels for the current measurement and limits. addTableValue appends and numbers rows, and their
 * fields are changed in place through TestPlanTableValue setters. resetResults or refreshTableView
 * must follow such changes, because the table reads values by getter and does not observe them.
 * The result column uses a custom cell that colours PASS, FAIL and the test states, and the label
 * setters write text straight into the FXML labels.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;

public class TestPlanViewPresenter implements Initializable {

    @FXML Label lblMeasFunc1;
    @FXML Label lblMeasFunc2;
    @FXML Label lblMeasValue1;
    @FXML Label lblMeasValue1Unit;
    @FXML Label lblMeasValue2;
    @FXML Label lblMeasValue2Unit;
    @FXML Label lblHighLimit;
    @FXML Label lblLowLimit;
    @FXML Label lblHighLimitSnd;
    @FXML Label lblLowLimitSnd;
    @FXML TableColumn tblColName;
    @FXML TableColumn tblColFunc;
    @FXML TableColumn tblColMaxVal;
    @FXML TableColumn tblColMinVal;
    @FXML TableColumn tblColResult;
    @FXML TableView<TestPlanTableValue> tableView;

    private List<TestPlanTableValue> list = new ArrayList<>();
    /**
     * The observable list the table shows; initialize binds it to tableView, so rows added here or
     * via getTableValues appear in the table.
     */
    private ObservableList<TestPlanTableValue> tableValues = FXCollections.observableArrayList(list);

    public void initialize(URL url, ResourceBundle rb) {

        tableView.setItems(tableValues);

        // Each factory looks up the getter named after the string, e.g. "maxValue" reads
        // getMaxValue(), so these names must match TestPlanTableValue.
        tblColName.setCellValueFactory(new PropertyValueFactory<TestPlanTableValue, String>("name"));
        tblColFunc.setCellValueFactory(new PropertyValueFactory<TestPlanTableValue, String>("function"));
        tblColMaxVal.setCellValueFactory(new PropertyValueFactory<TestPlanTableValue, String>("maxValue"));
        tblColMinVal.setCellValueFactory(new PropertyValueFactory<TestPlanTableValue, String>("minValue"));
        tblColResult.setCellValueFactory(new PropertyValueFactory<TestPlanTableValue, String>("result"));


        tblColResult.setCellFactory(column -> {
            return new TableCell<TestPlanTableValue, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    // Empty rows and reused cells are cleared here, so a scrolled-away row's text
                    // and background do not linger.
                    if (item == null || empty ) {
                        setText(null);
                        setStyle("");
                    } else {
                        // Colour the result cell according to the test outcome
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
                            // TEST and REPEAT TEST share the same look: grey text on a yellow
                            // background.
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
                            // "-" (not run yet) and any other text: plain, so a reused cell
                            // drops the previous result and colour.
                            default:
                                setText(item);
                                setTextFill(Color.BLACK);
                                setStyle("");
                        }
                    }
                }
            };
        });
    }


    @FXML
    public void handle() {
    }

    public void setLblMeasFunc(String func1, String func2) {
        lblMeasFunc1.setText(func1);
        lblMeasFunc2.setText(func2);
    }

    public void setLblMeasValueAndUnit(String val1, String unit1, String val2, String unit2) {
        lblMeasValue1.setText(val1);
        lblMeasValue1Unit.setText(unit1);
        lblMeasValue2.setText(val2);
        lblMeasValue2Unit.setText(unit2);
    }

    /**
     * Shows the limits in exactly one pair of labels: when isSwapped is true they go to the Snd
     * labels and the normal pair is blanked, otherwise the reverse, so a stale pair never stays
     * visible.
     */
    public void setLblLimitsValuesAndUnits(String hightLimit, String lowLimit, boolean isSwapped) {
        if (isSwapped) {
            lblHighLimitSnd.setText(hightLimit);
            lblLowLimitSnd.setText(lowLimit);
            lblHighLimit.setText("");
            lblLowLimit.setText("");
        } else {
            lblHighLimit.setText(hightLimit);
            lblLowLimit.setText(lowLimit);
            lblHighLimitSnd.setText("");
            lblLowLimitSnd.setText("");
        }

    }

    /**
     * The row number is the current row count plus one, so with two rows present the new row gets
     * "3". Device tests start with "-" in both limit columns and other tests with empty limits;
     * the result always starts as "-".
     */
    public void addTableValue(String name, String function, boolean isDeviceTest) {
        if (isDeviceTest){
            tableValues.addAll(new TestPlanTableValue(String.valueOf(tableValues.size() + 1), name, function, "-", "-", "-"));
        }
        else {
        tableValues.addAll(new TestPlanTableValue(String.valueOf(tableValues.size() + 1), name, function, "", "", "-"));
        }
    }

    /**
     * Puts every row back to the not-run state and then refreshes, since the setters alone do not
     * redraw the table.
     */
    public void resetResults() {
        for (TestPlanTableValue row : tableValues) {
            row.setResult("-");
            row.setMaxValue("-");
            row.setMinValue("-");
        }
        refreshTableView();
    }

    /**
     * Returns the live list, not a copy: callers that add or remove rows change the table
     * directly, but field changes on rows still need refreshTableView.
     */
    public ObservableList getTableValues() {
        return this.tableValues;
    }

    public void refreshTableView() {
        this.tableView.refresh();
    }
}
