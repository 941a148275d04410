/*
 * Lets the user build one hipot test plan step, or change an existing one, and hands the result to
 * the test plan control pane. setStep must run before the dialog is shown: it records which step
 * is edited, fills the barcode and protocol field pickers from the plan, and loads the step's
 * values into the controls. The kind choice switches which input pane is visible, and the function
 * choice sets the limit unit labels from FunctionUtils and the firmware flag in the device
 * settings. save checks the inputs, creates a new step or refills the edited one, and passes both
 * the edited step and the result to HPTestPlanControlViewPresenter.stepSaved before it closes the
 * window.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog;

import com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.ChannelSelect.HPChannelSelectPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.ChannelSelect.HPChannelSelectView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings.DeviceSettingsView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings.DeviceSettingsViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPFilename;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestOnDeviceStep;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestPause;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestProtocolAttribut;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestScanBarCode;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;

import javax.inject.Inject;

/**
 * Builds a new test plan step, or refills the step being edited, and hands it to the control pane.
 * Device step values are kept as typed: voltage in V, times in s, frequency in Hz, limits as
 * "value unit" with the unit of FunctionUtils.getUnits for the firmware in the device settings.
 */
public class HPAddTestDialogViewPresenter implements Initializable {

	static final String DEVICE = "Device test", PAUSE = "Pause", BARCODE = "Barcode", ATTRIBUTE = "Protocol field", FILENAME = "Filename";

	@FXML
	ChoiceBox<String> cmbKind, cmbFunction, cmbMode;
	@FXML
	ChoiceBox<HPTestScanBarCode> cmbBarcodeStep;
	@FXML
	ChoiceBox<HPTestProtocolAttribut> cmbAttributeStep;
	@FXML
	TextField txtName, txtVoltage, txtTime, txtRise, txtFall, txtHigh, txtLow, txtFrequency, txtContinueAfter, txtStandardValue, txtPrefix, txtStart, txtIncrement;
	@FXML
	Label lblHighUnit, lblLowUnit, lblChannels, lblError;
	@FXML
	CheckBox chbRepeat;
	@FXML
	TableView<HPBarcodeField> tblBarcode;
	@FXML
	TableColumn<HPBarcodeField, String> colBcName, colBcStart, colBcStop;
	@FXML
	Node paneDevice, panePause, paneBarcode, paneAttribute, paneFilename;

	@Inject
	HPChannelSelectView hpChannelSelectView;
	@Inject
	HPTestPlanControlView hpTestPlanControlView;
	@Inject
	DeviceSettingsView deviceSettingsView;

	/**
	 * Null while a new step is built; otherwise the plan's own tree item, which save refills in
	 * place or replaces.
	 */
	private TreeItem stepToEdit;
	/**
	 * Channel text that save gives to a device step. It is reset in setStep and shown in
	 * lblChannels.
	 */
	private String channels;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		cmbKind.setItems(FXCollections.observableArrayList(DEVICE, PAUSE, BARCODE, ATTRIBUTE, FILENAME));
		// Shows only the pane that matches the chosen kind. Hidden panes are also unmanaged, so
		// they take no layout space.
		cmbKind.valueProperty().addListener((obs, old, kind) -> {
			Node[] panes = {paneDevice, panePause, paneBarcode, paneAttribute, paneFilename};
			for (int i = 0; i < panes.length; i++) {
				panes[i].setVisible(cmbKind.getItems().get(i).equals(kind));
				panes[i].setManaged(panes[i].isVisible());
			}
			// While the FXML is still loading the pane has no scene yet. Once it is shown in a
			// window, the window is resized to fit the pane that is now visible.
			if (panes[0].getScene() != null) {
				panes[0].getScene().getWindow().sizeToScene();
			}
		});
		cmbFunction.setItems(FXCollections.observableArrayList(FunctionUtils.getFunctions()));
		cmbFunction.valueProperty().addListener((obs, old, function) -> updateUnits());
		// These are the mode labels that save compares against. "Prefix" and "Prefix + Number"
		// both take the last branch there.
		cmbMode.setItems(FXCollections.observableArrayList("Date", "Prefix", "Prefix + Number", "Barcode", "Protocol Field"));

		colBcName.setCellValueFactory(new PropertyValueFactory<>("name"));
		colBcStart.setCellValueFactory(new PropertyValueFactory<>("startIndex"));
		colBcStop.setCellValueFactory(new PropertyValueFactory<>("stopIndex"));
		for (TableColumn<HPBarcodeField, String> col : List.of(colBcName, colBcStart, colBcStop)) {
			col.setCellFactory(TextFieldTableCell.forTableColumn());
		}
		// Each cell edit is written straight into the row object, and those row objects are what
		// save copies into the barcode step.
		colBcName.setOnEditCommit(e -> e.getRowValue().setName(e.getNewValue()));
		colBcStart.setOnEditCommit(e -> e.getRowValue().setStartIndex(e.getNewValue()));
		colBcStop.setOnEditCommit(e -> e.getRowValue().setStopIndex(e.getNewValue()));
	}

	/**
	 * Fills the dialog for a new step (step null) or with the values of the step to edit. steps is
	 * the plan, whose barcode and protocol field steps a filename can refer to.
	 */
	public void setStep(TreeItem step, List<TreeItem> steps) {
		stepToEdit = step;
		// Only barcode and protocol field steps that are already in the plan can be picked as the
		// source of a filename.
		cmbBarcodeStep.getItems().setAll(steps.stream().filter(s -> s instanceof HPTestScanBarCode).map(s -> (HPTestScanBarCode) s).toList());
		cmbAttributeStep.getItems().setAll(steps.stream().filter(s -> s instanceof HPTestProtocolAttribut).map(s -> (HPTestProtocolAttribut) s).toList());
		lblError.setText("");
		// The kind is locked while editing because save casts the existing step to the class of
		// the chosen kind.
		cmbKind.setDisable(step != null);
		// A new step starts with an empty name, and save then uses the kind label as its name.
		txtName.setText(step == null ? "" : step.getValue().toString());
		tblBarcode.getItems().clear();
		// Each opening starts with the default channel text. A device step with no channel item
		// keeps this default.
		setChannels("CH1=OPEN,CH2=OPEN,CH3=OPEN,CH4=OPEN,CH5=OPEN,CH6=OPEN,CH7=OPEN,CH8=OPEN");
		if (step instanceof HPTestOnDeviceStep d) {
			cmbKind.setValue(DEVICE);
			cmbFunction.setValue(value(d.function));
			txtVoltage.setText(value(d.voltage));
			txtTime.setText(value(d.time));
			txtRise.setText(value(d.rise));
			txtFall.setText(value(d.fall));
			// The unit labels must match the step's function before the limits are filled in,
			// because inDialogUnit compares the stored unit with lblHighUnit.
			updateUnits();
			txtHigh.setText(inDialogUnit(value(d.highLimit)));
			txtLow.setText(inDialogUnit(value(d.lowLimit)));
			txtFrequency.setText(value(d.frequency));
			chbRepeat.setSelected(Boolean.parseBoolean(value(d.repeat)));
			if (d.channel != null) {
				setChannels(value(d.channel));
			}
		} else if (step instanceof HPTestPause p) {
			cmbKind.setValue(PAUSE);
			// A pause without a time gets an empty field. Otherwise the " s" suffix is cut off, so
			// "2.5 s" shows as 2.5.
			txtContinueAfter.setText(p.continueAfter.getValue() == null ? "" : value(p.continueAfter).replace(" s", ""));
		} else if (step instanceof HPTestScanBarCode b) {
			cmbKind.setValue(BARCODE);
			// The step keeps only its "Name [start-stop]" children.
			for (TreeItem item : b.getItems()) {
				// Each child such as "Serial [3-10]" becomes an editable row: Serial, 3, 10.
				String[] field = barcodeField(item);
				tblBarcode.getItems().add(new HPBarcodeField(field[0], field[1], field[2]));
			}
		} else if (step instanceof HPTestProtocolAttribut a) {
			cmbKind.setValue(ATTRIBUTE);
			txtStandardValue.setText(a.standardVal == null ? "" : value(a.standardVal));
		} else if (step instanceof HPFilename f) {
			cmbKind.setValue(FILENAME);
			cmbMode.setValue(f.mode);
			txtPrefix.setText(f.prefix);
			txtStart.setText(String.valueOf(f.prefixNr));
			txtIncrement.setText(String.valueOf(f.prefixInc));
			cmbBarcodeStep.setValue(f.barcode);
			cmbAttributeStep.setValue(f.attribute);
		} else {
			// A new step defaults to a device test of the AC function.
			cmbKind.setValue(DEVICE);
			cmbFunction.setValue("AC");
		}
		// Run again for non-device steps as well, so the unit labels and the frequency field
		// always match the current function.
		updateUnits();
	}

	/** The text after the "Label: " of a step's child item. */
	public static String value(TreeItem<String> item) {
		// The value starts two characters after the first ": ". For example, "Voltage: 1500" gives
		// "1500".
		return item.getValue().substring(item.getValue().indexOf(": ") + 2);
	}

	/** Name, start and stop of a barcode step's "Name [start-stop]" child item. */
	public static String[] barcodeField(TreeItem item) {
		// Traced on "Serial [3-10]": the last " [" is at index 6, so the range text is "3-10",
		// which splits into 3 and 10, and the name is "Serial".
		String text = item.getValue().toString();
		String[] range = text.substring(text.lastIndexOf(" [") + 2, text.length() - 1).split("-");
		return new String[] {text.substring(0, text.lastIndexOf(" [")), range[0], range[1]};
	}

	private void updateUnits() {
		// With no function chosen, the labels fall back to the AC units.
		String function = cmbFunction.getValue() == null ? "AC" : cmbFunction.getValue();
		boolean isNewFirmware = ((DeviceSettingsViewPresenter) deviceSettingsView.getPresenter()).isNewFirmware();
		lblHighUnit.setText(FunctionUtils.getUnits(function, isNewFirmware)[0]);
		lblLowUnit.setText(lblHighUnit.getText());
		// Only the AC function uses a frequency.
		txtFrequency.setDisable(!"AC".equals(function));
	}

	public void setChannels(String channels) {
		this.channels = channels;
		lblChannels.setText(channels);
	}

	@FXML
	public void selectChannels() {
		HPChannelSelectPresenter channelSelectPresenter = (HPChannelSelectPresenter) hpChannelSelectView.getPresenter();
		// The channel chooser is told whether a step is being edited and which step it is, before
		// its window opens.
		channelSelectPresenter.setEditMode(stepToEdit != null);
		channelSelectPresenter.setEditStep(stepToEdit);
		channelSelectPresenter.openInWindow();
	}

	@FXML
	public void addField() {
		// A new row starts as the field "Field" covering characters 1 to 1, which the user then
		// edits in the table.
		tblBarcode.getItems().add(new HPBarcodeField("Field", "1", "1"));
	}

	@FXML
	public void removeField() {
		tblBarcode.getItems().remove(tblBarcode.getSelectionModel().getSelectedItem());
	}

	@FXML
	public void cancel() {
		cmbKind.getScene().getWindow().hide();
	}

	/**
	 * Refuses numbers that do not parse and a filename mode without what it names; else builds or
	 * refills the step, passes it to the control pane and closes.
	 */
	@FXML
	public void save() {
		// An empty name field falls back to the kind label, for example "Pause".
		String name = txtName.getText().isEmpty() ? cmbKind.getValue() : txtName.getText();
		TreeItem step = stepToEdit;
		try {
			switch (cmbKind.getValue()) {
				case DEVICE:
					// Parsing is done only to check the text; the step keeps the text exactly as
					// typed. An empty field does not parse and so is rejected.
					for (TextField field : List.of(txtVoltage, txtTime, txtRise, txtFall, txtFrequency)) {
						Double.parseDouble(field.getText());
					}
					// Each limit becomes "value unit", for example "5 mA". An empty limit stays
					// empty.
					String high = limit(txtHigh), low = limit(txtLow);
					if (step == null) {
						step = new HPTestOnDeviceStep(name, cmbFunction.getValue(), txtTime.getText(), txtRise.getText(), txtFall.getText(), txtVoltage.getText(), high, low, txtFrequency.getText(), chbRepeat.isSelected(), channels);
					} else {
						((HPTestOnDeviceStep) step).setItems(name, cmbFunction.getValue(), txtTime.getText(), txtRise.getText(), txtFall.getText(), txtVoltage.getText(), high, low, txtFrequency.getText(), chbRepeat.isSelected(), channels);
					}
					break;
				case PAUSE:
					// An empty wait time is allowed.
					if (!txtContinueAfter.getText().isEmpty()) {
						Double.parseDouble(txtContinueAfter.getText());
					}
					if (step == null) {
						step = new HPTestPause(name, txtContinueAfter.getText());
					} else {
						((HPTestPause) step).setItems(name, txtContinueAfter.getText());
					}
					break;
				case BARCODE:
					if (step == null) {
						// The step receives a new list that holds the rows, not the table's own
						// list, which setStep clears the next time the dialog opens.
						step = new HPTestScanBarCode(name, FXCollections.observableArrayList(tblBarcode.getItems()));
					} else {
						// An edit updates the label shown in the tree, the step's name and its
						// fields.
						step.setValue(name);
						((HPTestScanBarCode) step).name = name;
						((HPTestScanBarCode) step).setFields(FXCollections.observableArrayList(tblBarcode.getItems()));
					}
					break;
				case ATTRIBUTE:
					if (step == null) {
						step = new HPTestProtocolAttribut(name, txtStandardValue.getText());
					} else {
						((HPTestProtocolAttribut) step).setItems(name, txtStandardValue.getText());
					}
					break;
				default:
					String mode = cmbMode.getValue();
					// A mode that refers to a barcode or protocol field step needs that step to be
					// selected.
					if (mode == null || (mode.equals("Barcode") && cmbBarcodeStep.getValue() == null) || (mode.equals("Protocol Field") && cmbAttributeStep.getValue() == null)) {
						throw new IllegalArgumentException();
					}
					// A filename has no setter, so an edit replaces it.
					step = mode.equals("Date") ? new HPFilename(mode)
							: mode.equals("Barcode") ? new HPFilename(mode, cmbBarcodeStep.getValue())
							: mode.equals("Protocol Field") ? new HPFilename(mode, cmbAttributeStep.getValue())
							: new HPFilename(mode, txtPrefix.getText(), Integer.parseInt(txtStart.getText()), Integer.parseInt(txtIncrement.getText()));
			}
		} catch (IllegalArgumentException e) {
			// The dialog stays open and nothing is passed on, so the user can correct the input.
			lblError.setText("Invalid input");
			return;
		}
		((HPTestPlanControlViewPresenter) hpTestPlanControlView.getPresenter()).stepSaved(stepToEdit, step);
		// cancel only hides the window, so the control pane can show the same dialog again later.
		cancel();
	}

	// The number of a stored "value unit" limit, in mA <-> µA when the dialog's unit changed with
	// the firmware setting, so an unchanged edit keeps the limit.
	private String inDialogUnit(String limit) {
		// Traced: with the dialog in µA, a stored "5 mA" scales by 10^3 to "5000". With the dialog
		// in mA, "5000 µA" scales by 10^-3 to "5". Any unit other than "mA" is scaled by 10^-3.
		String[] parts = limit.split(" ");
		if (parts.length < 2 || parts[1].equals(lblHighUnit.getText())) {
			return parts[0];
		}
		return new BigDecimal(parts[0]).scaleByPowerOfTen(parts[1].equals("mA") ? 3 : -3).stripTrailingZeros().toPlainString();
	}

	// An empty limit stays empty (not checked); else "value unit".
	private String limit(TextField field) {
		// An empty limit is returned before the parse, so it is never checked.
		if (field.getText().isEmpty()) {
			return "";
		}
		Double.parseDouble(field.getText());
		// The high unit label is used for both limits, because updateUnits always gives both
		// labels the same text.
		return field.getText() + " " + lblHighUnit.getText();
	}
}
