/*
 * Builds a new test plan step from the dialog's fields, or writes the fields back into the step
 * being edited. The kind chosen in cmbKind decides which pane is visible. openInWindow loads the
 * step's stored display texts into the fields through fill. OK runs ok, which checks the input for
 * that kind before it creates or changes a step, then closes the stage and passes the step to
 * onDone. Limits are stored as text whose unit comes from the chosen function and the swap box, so
 * the function and swap must be set before a limit is parsed or built.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.Filename;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestOnDeviceStep;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestPause;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestProtocolAttribut;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestScanBarCode;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Builds a new test plan step, or refills the step being edited through its setItems / setFields.
 * The Filename step has no setter, so an edit of it hands back a new Filename.
 */
public class AddTestDialogViewPresenter implements Initializable {

    /**
     * These labels fill cmbKind, key the pane map and select the branch in ok, where FILENAME is
     * the default branch; kindOf also returns them.
     */
    public static final String DEVICE = "Device test", PAUSE = "Pause", BARCODE = "Barcode scan", ATTRIBUTE = "Protocol field", FILENAME = "Filename";

    @FXML VBox root, paneBarcode;
    @FXML Node paneDevice, panePause, paneAttribute, paneFilename;
    @FXML ChoiceBox<String> cmbKind, cmbFunction, cmbHighPrefix, cmbLowPrefix, cmbSpeed, cmbMode;
    /**
     * Refilled on each open with the plan's barcode steps and protocol field steps, for the
     * Filename modes that read from another step.
     */
    @FXML ChoiceBox<TreeItem> cmbBarcodeStep, cmbAttributeStep;
    @FXML TextField txtName, txtTime, txtHighLimit, txtLowLimit, txtFrequency, txtContinueAfter, txtStandardValue, txtPrefix, txtStart, txtIncrement;
    @FXML CheckBox chbSwap, chbRepeat;
    @FXML Label lblHighUnit, lblLowUnit, lblError;
    @FXML TableView<BarcodeField> tblBarcode;
    @FXML TableColumn<BarcodeField, String> colFieldName, colFieldStart, colFieldStop;
    @FXML Button btnAddField, btnRemoveField, btnOk, btnCancel;

    private Scene scene;
    /**
     * Replaced on every open; Cancel and OK close whichever stage is current.
     */
    Stage stage;
    /**
     * Null when adding; ok then creates a step instead of calling the existing step's setters.
     */
    private TreeItem stepToEdit;
    /**
     * Called only after a successful OK; Cancel never calls it.
     */
    private Consumer<TreeItem> onDone;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Map.of rejects null values, so all five panes must be injected before this runs.
        Map<String, Node> panes = Map.of(DEVICE, paneDevice, PAUSE, panePause, BARCODE, paneBarcode, ATTRIBUTE, paneAttribute, FILENAME, paneFilename);
        cmbKind.getItems().addAll(DEVICE, PAUSE, BARCODE, ATTRIBUTE, FILENAME);
        // Shows only the pane whose key equals the new kind; a null kind hides all five.
        cmbKind.valueProperty().addListener((obs, old, kind) -> panes.forEach((k, pane) -> pane.setVisible(k.equals(kind))));
        // The empty entry means no prefix; limit() then joins the number directly to the unit.
        cmbHighPrefix.getItems().addAll("p", "n", "\u00b5", "m", "", "k", "M");
        // Both limit boxes offer the same prefixes.
        cmbLowPrefix.getItems().addAll(cmbHighPrefix.getItems());
        cmbSpeed.getItems().addAll("FAST", "MED", "SLOW");
        cmbMode.getItems().addAll("Date", "Prefix", "Prefix + Number", "Barcode", "Protocol Field");
        // The limits belong to the first value, or to the second one when swapped.
        cmbFunction.valueProperty().addListener((obs, old, val) -> showUnit());
        chbSwap.selectedProperty().addListener((obs, old, val) -> showUnit());

        // The table reads each column through the getter that PropertyValueFactory finds; edits
        // are written back only by the edit-commit handler that column() installs.
        column(colFieldName, "name", BarcodeField::setName);
        column(colFieldStart, "startIndex", BarcodeField::setStartIndex);
        column(colFieldStop, "stopIndex", BarcodeField::setStopIndex);
        // A new row covers positions 1 to 1 and can then be edited in place.
        btnAddField.setOnAction(e -> tblBarcode.getItems().add(new BarcodeField("Field", "1", "1")));
        // With no row selected, the selected item is null and nothing is removed.
        btnRemoveField.setOnAction(e -> tblBarcode.getItems().remove(tblBarcode.getSelectionModel().getSelectedItem()));
        btnOk.setOnAction(e -> ok());
        btnCancel.setOnAction(e -> stage.close());
    }

    private void column(TableColumn<BarcodeField, String> column, String property, java.util.function.BiConsumer<BarcodeField, String> setter) {
        column.setCellValueFactory(new PropertyValueFactory<>(property));
        column.setCellFactory(TextFieldTableCell.forTableColumn());
        column.setOnEditCommit(e -> setter.accept(e.getRowValue(), e.getNewValue()));
    }

    /**
     * Opens the dialog for a new step (step null) or for editing step. onDone gets the finished
     * step after OK; steps offers the barcode and protocol field steps to the Filename modes.
     */
    public Stage openInWindow(TreeItem step, List<TreeItem> steps, Consumer<TreeItem> onDone) {
        this.stepToEdit = step;
        this.onDone = onDone;
        // Refreshed on each open so the function list matches what FunctionUtils returns now.
        cmbFunction.getItems().setAll(FunctionUtils.getFunctions());
        cmbBarcodeStep.getItems().setAll(steps.stream().filter(s -> s instanceof TestScanBarCode).toList());
        cmbAttributeStep.getItems().setAll(steps.stream().filter(s -> s instanceof TestProtocolAttribut).toList());
        // fill runs before the kind box is locked, so the kind listener still shows the right
        // pane.
        fill(step);
        // The kind is locked while editing because ok casts stepToEdit to the class of the chosen
        // kind.
        cmbKind.setDisable(step != null);

        // The scene is built once: a root node can belong to only one Scene.
        if (scene == null) {
            scene = new Scene(root);
        }
        // initModality works only on a stage that has not been shown, so each open builds a new
        // Stage around the shared scene.
        stage = new Stage();
        stage.setTitle(step == null ? "Add test step" : "Edit test step");
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/icon.png")));
        stage.setScene(scene);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.show();
        return stage;
    }

    /**
     * Every field is reset first so nothing from the previous open remains, then the step's values
     * are copied in according to its class.
     */
    private void fill(TreeItem step) {
        // A Filename step's value is never used as a name, so the field stays empty for it.
        txtName.setText(step == null || step instanceof Filename ? "" : String.valueOf(step.getValue()));
        cmbKind.setValue(step == null ? DEVICE : kindOf(step));
        cmbFunction.setValue("Cp-D");
        // The swap box is cleared before the empty limits are set, because setLimit works out the
        // unit from the function and the swap box.
        chbSwap.setSelected(false);
        txtTime.setText("0");
        setLimit("", txtHighLimit, cmbHighPrefix);
        setLimit("", txtLowLimit, cmbLowPrefix);
        txtFrequency.setText("1000");
        cmbSpeed.setValue("MED");
        chbRepeat.setSelected(false);
        txtContinueAfter.setText("");
        tblBarcode.getItems().clear();
        txtStandardValue.setText("");
        cmbMode.setValue("Date");
        txtPrefix.setText("");
        txtStart.setText("1");
        txtIncrement.setText("1");
        lblError.setText("");
        if (step instanceof TestOnDeviceStep) {
            TestOnDeviceStep device = (TestOnDeviceStep) step;
            cmbFunction.setValue(value(device.function));
            // Function and swap are set before the limits, so setLimit strips the unit of this
            // step's checked value.
            chbSwap.setSelected(Boolean.parseBoolean(value(device.swap)));
            txtTime.setText(value(device.time));
            setLimit(value(device.highLimit), txtHighLimit, cmbHighPrefix);
            setLimit(value(device.lowLimit), txtLowLimit, cmbLowPrefix);
            txtFrequency.setText(value(device.frequency));
            cmbSpeed.setValue(value(device.speed));
            chbRepeat.setSelected(Boolean.parseBoolean(value(device.repeat)));
        } else if (step instanceof TestPause) {
            // Example: a stored "Continue after: 5 s" becomes "5 s" through value, then "5".
            txtContinueAfter.setText(value(((TestPause) step).continueAfter).replace(" s", ""));
        } else if (step instanceof TestScanBarCode) {
            for (Object field : step.getChildren()) {
                // Each child line "Name [start-stop]" becomes one table row again.
                tblBarcode.getItems().add(barcodeField((TreeItem) field));
            }
        } else if (step instanceof TestProtocolAttribut) {
            txtStandardValue.setText(value(((TestProtocolAttribut) step).standardVal));
        } else if (step instanceof Filename) {
            Filename filename = (Filename) step;
            cmbMode.setValue(filename.mode);
            // Only the Prefix modes store a prefix; the other modes keep start and increment at 1.
            if (filename.prefix != null) {
                txtPrefix.setText(filename.prefix);
                txtStart.setText(String.valueOf(filename.prefixNr));
                txtIncrement.setText(String.valueOf(filename.prefixInc));
            }
            cmbBarcodeStep.setValue(filename.barcode);
            cmbAttributeStep.setValue(filename.attribute);
        }
    }

    /**
     * A limit is kept as "number prefixed-unit", e.g. "110 nF", or as the bare number for a value
     * without unit (D, Q).
     */
    private void setLimit(String limit, TextField field, ChoiceBox<String> prefix) {
        // Example: "110 nF" with unit "F" gives the number "110" and the prefix "nF" minus one
        // character, which is "n". An empty or bare limit has a single part, so the prefix is "".
        String[] parts = limit.split(" ");
        field.setText(parts[0]);
        prefix.setValue(parts.length > 1 ? parts[1].substring(0, parts[1].length() - unit().length()) : "");
    }

    private String limit(TextField field, ChoiceBox<String> prefix) {
        if (field.getText().isEmpty()) {
            return "";
        }
        // Parsed only to check the number; a NumberFormatException reaches the catch in ok.
        Double.parseDouble(field.getText());
        // trim removes the trailing space when both prefix and unit are empty, so "0.5" stays
        // "0.5".
        return (field.getText() + " " + prefix.getValue() + unit()).trim();
    }

    private String unit() {
        String code = FunctionUtils.getFunctionCommandString(cmbFunction.getValue());
        // The function name is mapped to its command code, and the units are read for that code;
        // index 1 is the second value, used when swapped. An unknown function gives "".
        return code == null ? "" : FunctionUtils.getUnits(code)[chbSwap.isSelected() ? 1 : 0];
    }

    private void showUnit() {
        lblHighUnit.setText(unit());
        lblLowUnit.setText(unit());
        // A value without a unit takes no prefix, so the boxes are disabled and cleared and
        // limit() yields a bare number.
        cmbHighPrefix.setDisable(unit().isEmpty());
        cmbLowPrefix.setDisable(unit().isEmpty());
        if (unit().isEmpty()) {
            cmbHighPrefix.setValue("");
            cmbLowPrefix.setValue("");
        }
    }

    /**
     * Each branch checks all of its input before it creates or changes a step, so a rejected OK
     * leaves the edited step as it was and keeps the dialog open.
     */
    private void ok() {
        TreeItem step = stepToEdit;
        String name = txtName.getText();
        try {
            // Only the Filename kind may have an empty name.
            if (name.isEmpty() && !FILENAME.equals(cmbKind.getValue())) {
                throw new IllegalArgumentException("Please enter a name");
            }
            switch (cmbKind.getValue()) {
                case DEVICE:
                    String high = limit(txtHighLimit, cmbHighPrefix), low = limit(txtLowLimit, cmbLowPrefix);
                    // Time and frequency are parsed only to check them; the text is stored as
                    // typed.
                    Double.parseDouble(txtTime.getText());
                    Double.parseDouble(txtFrequency.getText());
                    if (step == null) {
                        step = new TestOnDeviceStep(name, cmbFunction.getValue(), chbSwap.isSelected(), txtTime.getText(), high, low, txtFrequency.getText(), cmbSpeed.getValue(), chbRepeat.isSelected());
                    } else {
                        ((TestOnDeviceStep) step).setItems(name, cmbFunction.getValue(), chbSwap.isSelected(), txtTime.getText(), high, low, txtFrequency.getText(), cmbSpeed.getValue(), chbRepeat.isSelected());
                    }
                    break;
                case PAUSE:
                    // An empty value is allowed and makes the run wait for the user's OK.
                    if (!txtContinueAfter.getText().isEmpty()) {
                        Double.parseDouble(txtContinueAfter.getText());
                    }
                    if (step == null) {
                        step = new TestPause(name, txtContinueAfter.getText());
                    } else {
                        ((TestPause) step).setItems(name, txtContinueAfter.getText());
                    }
                    break;
                case BARCODE:
                    for (BarcodeField field : tblBarcode.getItems()) {
                        // Non-numeric positions throw a NumberFormatException here; "3" to "2" is
                        // rejected with its own message.
                        if (Integer.parseInt(field.getStartIndex()) > Integer.parseInt(field.getStopIndex())) {
                            throw new IllegalArgumentException("Start must not be after stop");
                        }
                    }
                    if (step == null) {
                        step = new TestScanBarCode(name, tblBarcode.getItems());
                    } else {
                        // Value, name and fields are set one by one because the barcode step is
                        // changed through three separate members.
                        step.setValue(name);
                        ((TestScanBarCode) step).name = name;
                        ((TestScanBarCode) step).setFields(tblBarcode.getItems());
                    }
                    break;
                case ATTRIBUTE:
                    if (step == null) {
                        step = new TestProtocolAttribut(name, txtStandardValue.getText());
                    } else {
                        ((TestProtocolAttribut) step).setItems(name, txtStandardValue.getText());
                    }
                    break;
                default:
                    // Always returns a new Filename; the caller's callback puts it in place of the
                    // old one.
                    step = filename(cmbMode.getValue());
            }
        } catch (IllegalArgumentException e) {
            // NumberFormatException is a subclass of IllegalArgumentException, so a single catch
            // shows either a generic number message or the check's own text.
            lblError.setText(e instanceof NumberFormatException ? "Please enter valid numbers" : e.getMessage());
            return;
        }
        // The stage is closed before onDone, so the caller sees the finished step only after the
        // dialog is gone.
        stage.close();
        onDone.accept(step);
    }

    private Filename filename(String mode) {
        // Matches both "Prefix" and "Prefix + Number".
        if (mode.startsWith("Prefix")) {
            int increment = Integer.parseInt(txtIncrement.getText());
            // With increment 0 the search for a free number would never end.
            if (increment < 1) {
                throw new IllegalArgumentException("The increment must be at least 1");
            }
            return new Filename(mode, txtPrefix.getText(), Integer.parseInt(txtStart.getText()), increment);
        }
        // The Barcode mode reads the barcode box; every other mode reads the attribute box, whose
        // value is unused for Date.
        TreeItem chosen = mode.equals("Barcode") ? cmbBarcodeStep.getValue() : cmbAttributeStep.getValue();
        if (mode.equals("Date")) {
            return new Filename(mode);
        } else if (chosen == null) {
            throw new IllegalArgumentException("Please choose a step");
        }
        // The casts hold because each box is filled only with steps of that class.
        return mode.equals("Barcode") ? new Filename(mode, (TestScanBarCode) chosen) : new Filename(mode, (TestProtocolAttribut) chosen);
    }

    public static String kindOf(TreeItem step) {
        // Any item that is none of the four classes, null included, counts as FILENAME.
        return step instanceof TestOnDeviceStep ? DEVICE : step instanceof TestPause ? PAUSE : step instanceof TestScanBarCode ? BARCODE : step instanceof TestProtocolAttribut ? ATTRIBUTE : FILENAME;
    }

    /**
     * The steps keep only display texts "Label: value"; this returns the value ("" for none).
     */
    public static String value(TreeItem item) {
        String text = item == null || item.getValue() == null ? "" : item.getValue().toString();
        // Example: "Frequency: 1000" gives "1000". The text after the first ": " is returned, so
        // "A: b: c" gives "b: c", and a text without ": " gives "".
        return text.contains(": ") ? text.substring(text.indexOf(": ") + 2) : "";
    }

    /**
     * Reads a barcode step child "Name [start-stop]" back into its field.
     */
    public static BarcodeField barcodeField(TreeItem item) {
        String text = item.getValue().toString();
        // Example: "Serial [3-8]" gives the name "Serial" and the range "3" and "8". lastIndexOf
        // keeps names that contain " [" intact.
        int open = text.lastIndexOf(" [");
        String[] range = text.substring(open + 2, text.length() - 1).split("-");
        return new BarcodeField(text.substring(0, open), range[0], range[1]);
    }
}
