/*
 * Controls a hipot test plan on the tester. The steps are the children of a hidden tree root, and
 * their index always matches a row of the HPTestPlanView table; add, edit, remove and move change
 * both lists at the same index and then renumber the rows. startPlan runs the steps on a daemon
 * worker thread. That thread talks to the serial port directly but hands all UI work to the FX
 * thread, using ui when it does not need to wait and onFxThread when it does. Device steps send a
 * setup command, start the tester and poll the measurements until the END phase, then check them
 * against the limits. Other steps show dialogs or record the filename to use. Protocol settings
 * and the user name arrive as event-bus messages, and after a run that was not stopped, the
 * protocol is exported if auto export is switched on.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanTableValue;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPAddTestDialogView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPAddTestDialogViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings.DeviceSettingsView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings.DeviceSettingsViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSettings.HPTestPlanSettingsView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPFilename;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestOnDeviceStep;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestPause;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestProtocolAttribut;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestScanBarCode;
import com.telratec.stmeter.events.ChangeUserEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.inject.Inject;

/**
 * The hipot test plan pane: the plan's steps as a tree (one table row per step, same order), the
 * add / edit / remove / move buttons, the run of the plan on the tester and the protocol export.
 */
public class HPTestPlanControlViewPresenter implements Initializable {

	/**
	 * Each of these keys is requested on the event bus, and the replies fill protocolProperties.
	 */
	private static final String[] PROTOCOL_KEYS = {"protocolHeaderPath", "protocolAutoExportPath", "protocolAutoExport", "protocolAutoExportPDF",
			"protocolAutoExportXLSX", "protocolAutoExportCSV", "protocolShowDate", "protocolShowTime", "protocolShowUser"};

	@FXML
	TitledPane titledPane;
	@FXML
	TreeView treeView;
	@FXML
	Button btnStart, btnStop, btnRemove;
	@FXML
	HBox btnBox, settingsBox;

	@Inject
	EventBus eventBus;
	@Inject
	HPTestPlanView testPlanView;
	@Inject
	HPAddTestDialogView addTestDialogView;
	@Inject
	HPTestPlanSettingsView testPlanSettingsView;
	@Inject
	DeviceSettingsView deviceSettingsView;

	private HPTestPlanViewPresenter testPlanViewPresenter;
	/**
	 * Its children are the plan steps, and each step's own children are its detail lines.
	 */
	private final TreeItem root = new TreeItem();
	/**
	 * Filled as property replies arrive, and read during export. Flags are stored as the text
	 * "true" or some other value.
	 */
	private final HashMap<String, String> protocolProperties = new HashMap<>();
	/**
	 * A view can be the root of only one scene, so each dialog view is given a single stage that
	 * is reused.
	 */
	private final HashMap<Parent, Stage> windows = new HashMap<>();
	private final SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
	/**
	 * Written on the FX thread by stop and by the connection events, and read by the worker
	 * thread's loops. volatile makes sure the worker sees the change.
	 */
	private volatile boolean running = false;
	/**
	 * Read once at the start of each run, so the units used in the run stay fixed even if the
	 * setting changes mid-run.
	 */
	private boolean isNewFirmware = false;
	/**
	 * Empty until a ChangeUserEvent arrives.
	 */
	private String user = "";

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// HipotTesterPresenter does not register this pane, and the property replies need it.
		eventBus.register(this);
		testPlanViewPresenter = (HPTestPlanViewPresenter) testPlanView.getPresenter();
		treeView.setRoot(root);
		treeView.setShowRoot(false);
		btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));
		btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
		btnRemove.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/trash.png"))));
		btnStop.setDisable(true);
		// The connection events enable Start again.
		Platform.runLater(() -> btnStart.setDisable(!spHandler.serialPortOpen));
		// The properties are requested here and again at every start, so a run exports with the
		// settings that are current then.
		requestProtocolProperties();
	}

	public void requestProtocolProperties() {
		for (String key : PROTOCOL_KEYS) {
			eventBus.post(new LoadPropertiesEvent(key, this.getClass().getName()));
		}
	}

	@Subscribe
	public void receiveProperty(ReturnLoadedPropertiesEvent event) {
		// Only replies to requests from this class are kept. Later replies overwrite earlier
		// values with the same key.
		if (this.getClass().getName().equals(event.requester)) {
			protocolProperties.put(event.key, event.value);
		}
	}

	@Subscribe
	public void receiveUser(ChangeUserEvent event) {
		user = event.user;
	}

	@Subscribe
	public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
		// After a reconnect, Start becomes available again unless a run is still in progress.
		btnStart.setDisable(running);
	}

	@Subscribe
	public void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
		// A lost connection ends the loops in runPlan and runDeviceStep at their next check of
		// running.
		running = false;
		btnStart.setDisable(true);
	}

	// Each dialog view gets one window, built on first use and shown again later.
	private void openWindow(Parent view, String title) {
		// The first call builds a modal stage for the view, and later calls just show that same
		// stage again.
		windows.computeIfAbsent(view, v -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(v));
			stage.setTitle(title);
			stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/icon.png")));
			stage.initModality(Modality.APPLICATION_MODAL);
			return stage;
		}).show();
	}

	private void openAddDialog(TreeItem step) {
		((HPAddTestDialogViewPresenter) addTestDialogView.getPresenter()).setStep(step, new ArrayList<TreeItem>(root.getChildren()));
		openWindow(addTestDialogView.getView(), step == null ? "Add test step" : "Edit test step");
	}

	@FXML
	public void addStep() {
		openAddDialog(null);
	}

	@FXML
	public void editStep() {
		int index = selectedIndex();
		if (index >= 0) {
			openAddDialog((TreeItem) root.getChildren().get(index));
		}
	}

	/** Index of the plan step that is selected or whose detail line is, -1 for none. */
	private int selectedIndex() {
		TreeItem item = (TreeItem) treeView.getSelectionModel().getSelectedItem();
		// If a detail line is selected, this walks up to its step, which is a direct child of the
		// root. With nothing selected it returns -1.
		while (item != null && item.getParent() != root) {
			item = item.getParent();
		}
		return item == null ? -1 : root.getChildren().indexOf(item);
	}

	/** Called by the add dialog: adds the new step, or puts it in the place of the edited one. */
	public void stepSaved(TreeItem edited, TreeItem step) {
		// The text built here, such as "Device: AC", goes in the Function column. runPlan detects
		// device rows by its "Device: " prefix.
		String function = step instanceof HPTestOnDeviceStep d ? "Device: " + HPAddTestDialogViewPresenter.value(d.function)
				: step instanceof HPTestPause ? "Pause" : step instanceof HPTestScanBarCode ? "Barcode"
				: step instanceof HPTestProtocolAttribut ? "Protocol field" : "Filename";
		if (edited == null) {
			// A new step is appended to both the tree and the table, so the indexes still match.
			root.getChildren().add(step);
			testPlanViewPresenter.addTableValue(step.getValue().toString(), function, step instanceof HPTestOnDeviceStep);
		} else {
			// The edited step is replaced at its own index, which matters because a filename edit
			// brings a new object. The row keeps its number and its results, and only its name and
			// function change.
			int index = root.getChildren().indexOf(edited);
			root.getChildren().set(index, step);
			HPTestPlanTableValue row = rows().get(index);
			row.setName(step.getValue().toString());
			row.setFunction(function);
			testPlanViewPresenter.refreshTableView();
		}
	}

	private ObservableList<HPTestPlanTableValue> rows() {
		return testPlanViewPresenter.getTableValues();
	}

	@FXML
	public void removeStep() {
		int index = selectedIndex();
		if (index >= 0) {
			// The step and its row are removed at the same index, and the rows that remain are
			// renumbered from 1.
			root.getChildren().remove(index);
			rows().remove(index);
			renumber();
		}
	}

	@FXML
	public void moveUp() {
		move(-1);
	}

	@FXML
	public void moveDown() {
		move(1);
	}

	private void move(int offset) {
		int index = selectedIndex();
		// The first step cannot move up and the last step cannot move down.
		if (index >= 0 && index + offset >= 0 && index + offset < root.getChildren().size()) {
			TreeItem step = (TreeItem) root.getChildren().remove(index);
			root.getChildren().add(index + offset, step);
			// The row moves the same way as the step. For example, index 2 with offset -1 removes
			// the row at index 2 and inserts it at index 1.
			rows().add(index + offset, rows().remove(index));
			renumber();
			// Selecting the moved step again means the next click moves the same step.
			treeView.getSelectionModel().select(step);
		}
	}

	private void renumber() {
		for (int i = 0; i < rows().size(); i++) {
			rows().get(i).setNo(String.valueOf(i + 1));
		}
		testPlanViewPresenter.refreshTableView();
	}

	@FXML
	public void openSettings() {
		testPlanSettingsView.openInWindow(true);
	}

	@FXML
	public void openDeviceSettings() {
		openWindow(deviceSettingsView.getView(), "Device settings");
	}

	@FXML
	public void startPlan() {
		// The firmware flag decides which units runDeviceStep uses, and it is read on the FX
		// thread before the worker starts.
		isNewFirmware = ((DeviceSettingsViewPresenter) deviceSettingsView.getPresenter()).isNewFirmware();
		requestProtocolProperties();
		running = true;
		setRunning(true);
		// The worker runs over a snapshot of the steps, while the step buttons are disabled during
		// the run.
		List<TreeItem> steps = new ArrayList<TreeItem>(root.getChildren());
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
				try {
					runPlan(steps);
				} catch (Exception ex) {
					// An error is only printed. The line after it still restores the buttons on
					// the FX thread.
					ex.printStackTrace();
				}
				Platform.runLater(() -> setRunning(false));
				return null;
			}
		};
		Thread thread = new Thread(task);
		// As a daemon thread it does not keep the application alive after the windows close.
		thread.setDaemon(true);
		thread.start();
	}

	@FXML
	public void stopPlan() {
		running = false;
		// Clearing running ends the worker's loops, and the STOP command makes the tester stop its
		// current test.
		spHandler.sendSerialPort(":STOP");
	}

	private void setRunning(boolean isRunning) {
		running = isRunning;
		// Start is enabled only when no run is active and the port is open.
		btnStart.setDisable(isRunning || !spHandler.serialPortOpen);
		btnStop.setDisable(!isRunning);
		btnBox.setDisable(isRunning);
		settingsBox.setDisable(isRunning);
	}

	private void ui(Runnable runnable) {
		// Queues the work on the FX thread and does not wait for it; the worker uses this for
		// updates it does not need to wait on.
		Platform.runLater(runnable);
	}

	/**
	 * Blocks the calling thread until the FX thread has run the callable, and rethrows the
	 * callable's failure as an ExecutionException. It may only be called from the worker thread,
	 * because calling it on the FX thread would wait forever.
	 */
	private <T> T onFxThread(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task.get();
	}

	private void showResult(HPTestPlanTableValue row, String result) {
		ui(() -> {
			row.setResult(result);
			testPlanViewPresenter.refreshTableView();
		});
	}

	private void runPlan(List<TreeItem> steps) throws Exception {
		// The table is cleared on the FX thread, and the worker waits for that to finish before
		// the first result is shown.
		onFxThread(() -> {
			testPlanViewPresenter.resetResults();
			// resetResults keeps the samples and the max voltage of the last run and sets "-" for
			// every row, where the other rows start empty.
			for (HPTestPlanTableValue row : rows()) {
				row.getMeasVals().clear();
				row.setMaxVoltage("-");
				if (!row.getFunction().startsWith("Device: ")) {
					row.setMaxValue("");
					row.setMinValue("");
					row.setMaxVoltage("");
				}
			}
			return null;
		});
		// rows.get(i) belongs to steps.get(i), because the tree and the table are kept in the same
		// order.
		List<HPTestPlanTableValue> rows = new ArrayList<>(rows());
		// If the plan has no filename step, the export is named by the date. If it has several,
		// the last one reached sets the name.
		HPFilename filename = new HPFilename("Date");
		// A stop, or a lost connection, ends the run before the next step starts.
		for (int i = 0; i < steps.size() && running; i++) {
			TreeItem step = steps.get(i);
			// The step shows "TEST" while it runs. Device steps skip the "PASS" below, because
			// runDeviceStep writes its own result.
			showResult(rows.get(i), "TEST");
			if (step instanceof HPTestOnDeviceStep d) {
				runDeviceStep(d, rows.get(i));
				continue;
			}
			if (step instanceof HPTestPause p) {
				// A pause with no time gives "0", which means the message stays up until OK. For
				// example, "3 s" gives a header ending in " (3 s)" and the dialog closes after 3
				// seconds.
				String seconds = p.continueAfter.getValue() == null ? "0" : HPAddTestDialogViewPresenter.value(p.continueAfter).replace(" s", "");
				prompt(p.getValue() + (seconds.equals("0") ? "" : " (" + seconds + " s)"), Double.parseDouble(seconds), false);
			} else if (step instanceof HPTestScanBarCode b) {
				b.completeCode = prompt("Scan: " + b.name, 0, true);
			} else if (step instanceof HPTestProtocolAttribut a && a.standardVal == null) {
				a.setInputValue(prompt(a.name, 0, true));
			} else if (step instanceof HPFilename f) {
				filename = f;
			}
			// Once its dialog is closed, a step that is not a device step always counts as passed.
			showResult(rows.get(i), "PASS");
		}
		// Lets the results queued for the table land before they are read.
		onFxThread(() -> null);
		// A stopped run produces no protocol, even when auto export is switched on.
		if (running && "true".equals(protocolProperties.get("protocolAutoExport"))) {
			exportProtocol(steps, rows, filename);
		}
	}

	/** Shows a message (or asks for a value) until OK, or closes it after seconds if these are > 0. */
	private String prompt(String header, double seconds, boolean input) throws Exception {
		// showAndWait blocks inside the FX thread's nested event loop, while the worker waits in
		// onFxThread. Cancel, or a timed close, gives an empty string.
		return onFxThread(() -> {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle(titledPane.getText());
			dialog.setHeaderText(header);
			dialog.getEditor().setVisible(input);
			if (seconds > 0) {
				PauseTransition wait = new PauseTransition(Duration.seconds(seconds));
				wait.setOnFinished(e -> dialog.close());
				wait.play();
			}
			return dialog.showAndWait().orElse("");
		});
	}

	/**
	 * Sets the tester up for the step, starts it and samples voltage and current (resistance for
	 * IR) until the tester has ramped down. The highest and lowest value during the test time are
	 * checked against the limits; an empty limit is not checked. A failing step with "repeat until
	 * passed" runs again until it passes or the plan is stopped.
	 */
	private void runDeviceStep(HPTestOnDeviceStep step, HPTestPlanTableValue row) throws Exception {
		String function = HPAddTestDialogViewPresenter.value(step.function);
		boolean isIR = function.equals("IR");
		// The unit is the first one FunctionUtils lists for the function and firmware, the same
		// unit the dialog showed.
		String unit = FunctionUtils.getUnits(function, isNewFirmware)[0];
		// This is the size of one display unit in base units; show divides by it to turn A or Ω
		// back into the display unit.
		double unitFactor = UnitCalc.doubleStrWithUnitHeaderToDouble("1 " + unit);
		String high = HPAddTestDialogViewPresenter.value(step.highLimit), low = HPAddTestDialogViewPresenter.value(step.lowLimit);
		// A limit left empty becomes null, and null limits are skipped in the pass check.
		Double highLimit = high.isEmpty() ? null : UnitCalc.doubleStrWithUnitHeaderToDouble(high);
		Double lowLimit = low.isEmpty() ? null : UnitCalc.doubleStrWithUnitHeaderToDouble(low);
		// :ALLSET3 <function>,<voltage V>,<high limit>,<low limit>,<time>,<rise>,<fall>,<frequency Hz>,0,0,0,0
		// with the limits in nA (AC, DC) or kΩ (IR), 0 for none, and the times in 0.1 s.
		FunctionUtils.getFunctions();
		// Worked example: a high limit of 0.005 A becomes 5000000 nA, a 2 MΩ IR limit becomes 2000
		// kΩ, and a time of 2.5 s becomes 25. Functions other than AC send 0 as the frequency.
		String command = FunctionUtils.getFunctionCommandString(function).split(",")[0] + "," + number(step.voltage, 1)
				+ "," + Math.round(highLimit == null ? 0 : highLimit * (isIR ? 1e-3 : 1e9)) + "," + Math.round(lowLimit == null ? 0 : lowLimit * (isIR ? 1e-3 : 1e9))
				+ "," + number(step.time, 10) + "," + number(step.rise, 10) + "," + number(step.fall, 10)
				+ "," + (function.equals("AC") ? number(step.frequency, 1) : 0) + ",0,0,0,0";
		// Before the test starts, the live labels are switched to the step's quantities and
		// limits.
		ui(() -> {
			String[] quantities = FunctionUtils.getFunctions(function);
			testPlanViewPresenter.setLblMeasFunc(quantities[0], quantities[1]);
			testPlanViewPresenter.setLblLimitsValuesAndUnits(high, low);
		});
		boolean passed;
		double max, min;
		int maxVoltage;
		// Each try, including every repeat, begins with empty extremes, a max voltage of 0 and no
		// samples.
		do {
			max = Double.NEGATIVE_INFINITY;
			min = Double.POSITIVE_INFINITY;
			maxVoltage = 0;
			row.getMeasVals().clear();
			// The tester is configured first, then the channels if the step has any, and only then
			// started.
			spHandler.sendSerialPort(command);
			if (step.channel != null) {
				spHandler.sendSerialPort(":CHAN " + HPAddTestDialogViewPresenter.value(step.channel));
			}
			spHandler.sendSerialPort(":START");
			// Each sample stores the time in seconds since the previous reply, not since the start
			// of the test.
			long last = System.nanoTime();
			String phase = "";
			while (running && !phase.equals("END")) {
				Thread.sleep(100);
				// The old values are cleared before the query, so waitForReply picks up the reply
				// to this query.
				spHandler.resetValues();
				spHandler.sendSerialPort(":MEAS?");
				String[] reply = waitForReply();
				// If no reply comes within about 5 s, sampling ends and the limit check uses only
				// what was collected.
				if (reply == null) {
					break;
				}
				long now = System.nanoTime();
				// The reply fields are phase, voltage and measured value; the phase moves on to
				// "END" when the tester has finished.
				phase = reply[0];
				double voltage = Double.parseDouble(reply[1]), value = Double.parseDouble(reply[2]);
				// MeasVal holds A, or GΩ for IR (the graph shows it x1000 as mA or MΩ).
				row.addMeasVal((now - last) / 1e9, (int) Math.round(voltage), isIR ? value / 1e9 : value);
				last = now;
				maxVoltage = Math.max(maxVoltage, (int) Math.round(voltage));
				// Only the TEST phase counts toward the limits. Ramp samples are plotted but not
				// checked.
				if (phase.equals("TEST")) {
					max = Math.max(max, value);
					min = Math.min(min, value);
				}
				String[] shown = UnitCalc.calcVal(reply[2], true, isIR ? "Ω" : "A"), shownVoltage = UnitCalc.calcVal(reply[1], true, "V");
				// The END reply is not shown, so the labels keep the last value measured during
				// the test.
				if (!phase.equals("END")) {
					ui(() -> testPlanViewPresenter.setLblMeasValueAndUnit(shown[0], shown[1], shownVoltage[0], shownVoltage[1]));
				}
			}
			// If there was no TEST sample, max stays below min and the step fails. For example,
			// max 0.004 and min 0.001 against a high limit of 0.005 with no low limit passes.
			passed = min <= max && (highLimit == null || max <= highLimit) && (lowLimit == null || min >= lowLimit);
			// The repeat item's text must end in "true" for the step to run again. A stop ends the
			// repeats.
			if (!passed && step.repeat.getValue().endsWith("true") && running) {
				step.incrementNrOfRepeats();
				showResult(row, "REPEAT TEST");
			}
		} while (!passed && step.repeat.getValue().endsWith("true") && running);
		// An extreme with no sample stays infinite, and show turns it into "-".
		String result = passed ? "PASS" : "FAIL", maxText = show(max, unitFactor, unit), minText = show(min, unitFactor, unit), voltageText = maxVoltage + " V";
		ui(() -> {
			row.setMaxValue(maxText);
			row.setMinValue(minText);
			row.setMaxVoltage(voltageText);
			row.setResult(result);
			testPlanViewPresenter.refreshTableView();
		});
	}

	private static long number(TreeItem<String> item, int factor) {
		// Example: "2.5" with factor 10 gives 25 and "1500" with factor 1 gives 1500; text that
		// does not parse throws.
		return Math.round(Double.parseDouble(HPAddTestDialogViewPresenter.value(item)) * factor);
	}

	private static String show(double value, double unitFactor, String unit) {
		// With an English locale and four significant digits, 0.0025 A divided by a 0.001 unit
		// factor shows as "2.500 mA".
		return Double.isInfinite(value) ? "-" : String.format(Locale.ENGLISH, "%.4g %s", value / unitFactor, unit);
	}

	// Polls for the reply line up to about 5 s; null without one.
	private String[] waitForReply() throws InterruptedException {
		// The port is checked every 10 ms, at most 500 times.
		for (int i = 0; i < 500 && spHandler.getValues().isEmpty(); i++) {
			Thread.sleep(10);
		}
		// Only the first line received is used, split at the commas.
		return spHandler.getValues().isEmpty() ? null : spHandler.getValues().get(0).split(",");
	}

	/**
	 * Writes the protocol under the name of the plan's filename step (the date without one) into
	 * the auto export folder, in the formats the protocol settings choose. Barcode parts are cut
	 * from the scanned code by their start and stop position, counted from 1, both included.
	 */
	private void exportProtocol(List<TreeItem> steps, List<HPTestPlanTableValue> rows, HPFilename filename) throws Exception {
		String path = protocolProperties.getOrDefault("protocolAutoExportPath", "");
		List<String> header = new ArrayList<>();
		header.add("Hipot test protocol");
		Date now = new Date();
		if ("true".equals(protocolProperties.get("protocolShowDate"))) {
			header.add("Date: " + new SimpleDateFormat("dd.MM.yyyy").format(now));
		}
		if ("true".equals(protocolProperties.get("protocolShowTime"))) {
			header.add("Time: " + new SimpleDateFormat("HH:mm:ss").format(now));
		}
		if ("true".equals(protocolProperties.get("protocolShowUser"))) {
			header.add("User: " + user);
		}
		for (TreeItem step : steps) {
			if (step instanceof HPTestProtocolAttribut a) {
				// A field that was asked for at run time shows the value the user entered;
				// otherwise it shows its standard value.
				header.add(a.name + ": " + (a.standardVal == null ? a.getInputValue() : HPAddTestDialogViewPresenter.value(a.standardVal)));
			} else if (step instanceof HPTestScanBarCode b) {
				header.add(b.name + ": " + b.completeCode);
				for (TreeItem item : b.getItems()) {
					String[] field = HPAddTestDialogViewPresenter.barcodeField(item);
					// Worked example: for the code "AB12345678" and a field [3-6], start is 2 and
					// the end is min(6, 10), giving "1234". Positions past the end of the code
					// give an empty part instead of throwing.
					int start = Math.max(0, Math.min(Integer.parseInt(field[1]) - 1, b.completeCode.length()));
					header.add(field[0] + ": " + b.completeCode.substring(start, Math.max(start, Math.min(Integer.parseInt(field[2]), b.completeCode.length()))));
				}
			}
		}
		List<String[]> table = new ArrayList<>();
		// These seven columns match PDF_COLUMN_WIDTHS in HPProtocolExport.
		table.add(new String[] {"No", "Name", "Function", "Max value", "Min value", "Max voltage", "Result"});
		for (HPTestPlanTableValue row : rows) {
			table.add(new String[] {row.getNo(), row.getName(), row.getFunction(), row.getMaxValue(), row.getMinValue(), row.getMaxVoltage(), row.getResult()});
		}
		// The export folder is also passed to the filename step when it builds the name. The base
		// has no extension; each format adds its own.
		File base = new File(path, filename.getFilename(path));
		HPProtocolExport.write(base, header, table, protocolProperties.get("protocolHeaderPath"), "true".equals(protocolProperties.get("protocolAutoExportPDF")),
				"true".equals(protocolProperties.get("protocolAutoExportXLSX")), "true".equals(protocolProperties.get("protocolAutoExportCSV")));
	}
}
