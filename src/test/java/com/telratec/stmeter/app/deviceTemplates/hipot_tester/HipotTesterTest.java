/*
 * Builds the hipot tester page through the injector and opens the first accordion pane, against an
 * ST9201 instrument process. It keeps handles on the plan control presenter, the add-step dialog,
 * the control pane and the live table rows. Tests run in the fixed order set by @Order and depend
 * on one another: the first builds a six-step plan that the next three reuse, and the fifth
 * empties it. The static props map and the Properties subscriber on the injector's EventBus play
 * the settings store, so values saved by dialogs can be asserted directly. A run is started with
 * startPlan and counts as ended once the Stop button is disabled.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester;

import static org.junit.jupiter.api.Assertions.*;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.Fx;
import com.telratec.stmeter.StandIn;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanTableValue;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.graph.GraphView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.ChannelSelect.HPChannelSelectView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPAddTestDialogView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings.DeviceSettingsView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSettings.HPTestPlanSettingsView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestOnDeviceStep;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.*;
import javafx.stage.Stage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The hipot page built through the injector as the Device menu does, against the hipot stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HipotTesterTest {

	static StandIn standIn;
	/**
	 * Shared by Properties and the tests, which read saved keys such as hipotNewFirmware straight
	 * from it.
	 */
	static final HashMap<String, String> props = new HashMap<>();
	/**
	 * The injector's bus; it must be set before Properties can answer a load request.
	 */
	static EventBus bus;
	/**
	 * Tests call this presenter's methods, such as addStep and startPlan, directly rather than
	 * clicking its buttons.
	 */
	static HPTestPlanControlViewPresenter control;
	static Parent dialog, pane;
	/**
	 * The live list behind the plan table; one row per step, holding each run's results.
	 */
	static List<HPTestPlanTableValue> rows;

	/** Answers property requests as MainPresenter's property service does. */
	public static class Properties {
		@Subscribe
		public void load(LoadPropertiesEvent e) {
			// Keys never stored get no answer.
			if (props.containsKey(e.key))
				bus.post(new ReturnLoadedPropertiesEvent(e.requester, e.key, props.get(e.key)));
		}

		@Subscribe
		public void store(StorePropertiesEvent e) {
			props.put(e.key, e.value);
		}
	}

	@BeforeAll
	static void openPage() throws Exception {
		// The pid keeps the link apart from a run of the same test in another checkout.
		standIn = new StandIn("hipot", "hipot-plan-" + ProcessHandle.current().pid(), "ST9201");
		// The port is opened before the page is built, so the page can reach the meter.
		assertTrue(SerialPortHandler.getInstance(0).openSerialPort(standIn.link));
		Fx.run(() -> {
			bus = Injector.instantiateModelOrService(EventBus.class);
			// Registered before the page is built, so loads made during construction are answered.
			bus.register(new Properties());
			Stage stage = new Stage();
			stage.setScene(new Scene(Injector.instantiateModelOrService(HipotTesterView.class).getView(), 1200, 700));
			stage.show();
			Accordion accordion = (Accordion) stage.getScene().lookup("#accControlViews");
			// Expands the accordion's first pane before any control in it is used.
			accordion.setExpandedPane(accordion.getPanes().get(0));
			control = (HPTestPlanControlViewPresenter) Injector.instantiateModelOrService(HPTestPlanControlView.class).getPresenter();
			dialog = Injector.instantiateModelOrService(HPAddTestDialogView.class).getView();
			pane = Injector.instantiateModelOrService(HPTestPlanControlView.class).getView();
			// Taken once; as a live list it follows later adds, removals and runs.
			rows = ((HPTestPlanViewPresenter) Injector.instantiateModelOrService(HPTestPlanView.class).getPresenter()).getTableValues();
		});
	}

	@AfterAll
	static void close() throws Exception {
		SerialPortHandler.getInstance(0).closeSerialPort();
		standIn.close();
	}

	static <T extends Node> T node(Parent root, String id) {
		// Unchecked cast; returns null when no node has the id.
		return (T) root.lookup("#" + id);
	}

	/** Fills the add dialog: ids with values (text fields, choice boxes, check boxes), then OK. */
	static void addStep(Object... idsAndValues) throws Exception {
		// Arguments come in pairs, id then value. A TextField takes a String, a CheckBox a
		// Boolean, and any other node is treated as a ChoiceBox. The dialog is opened, filled and
		// confirmed in one FX task.
		Fx.run(() -> {
			control.addStep();
			for (int i = 0; i < idsAndValues.length; i += 2) {
				Node n = node(dialog, (String) idsAndValues[i]);
				if (n instanceof TextField t) t.setText((String) idsAndValues[i + 1]);
				else if (n instanceof CheckBox c) c.setSelected((Boolean) idsAndValues[i + 1]);
				else ((ChoiceBox) n).setValue(idsAndValues[i + 1]);
			}
			((Button) node(dialog, "btnOk")).fire();
		});
	}

	static void device(String name, String function, String voltage, String high, String low, boolean repeat) throws Exception {
		// Every device step gets a 2 s test time and 0.5 s rise and fall; an empty high or low
		// leaves that limit unset.
		addStep("cmbKind", "Device test", "txtName", name, "cmbFunction", function, "txtVoltage", voltage, "txtTime", "2", "txtRise", "0.5",
				"txtFall", "0.5", "txtHigh", high, "txtLow", low, "chbRepeat", repeat);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks on the FX thread up to 600 times, 100 ms apart, about 60 s, then asserts once
		// more.
		for (int i = 0; i < 600 && !Fx.call(condition); i++)
			Thread.sleep(100);
		assertTrue(Fx.call(condition));
	}

	static void runPlan() throws Exception {
		Fx.run(control::startPlan);
		// A disabled Stop button is the sign that the run has finished.
		waitFor(() -> node(pane, "btnStop").isDisabled());
	}

	static String results() throws Exception {
		// Results are joined with commas in row order, for example "PASS,FAIL,...".
		return Fx.call(() -> String.join(",", rows.stream().map(r -> r.getResult()).toList()));
	}

	@Test
	@Order(1)
	void buildEditAndRunPlanWithGraph() throws Exception {
		device("AC test", "AC", "1000", "1", "0.1", false);
		device("DC test", "DC", "1000", "0.001", "", false);
		device("IR test", "IR", "500", "", "100", false);
		addStep("cmbKind", "Pause", "txtName", "Pause", "txtContinueAfter", "1");
		addStep("cmbKind", "Protocol field", "txtName", "Operator", "txtStandardValue", "Smith");
		// With prefix HP, start 1 and increment 1, exported files are named HP1, then HP2, as the
		// export test relies on.
		addStep("cmbKind", "Filename", "cmbMode", "Prefix + Number", "txtPrefix", "HP", "txtStart", "1", "txtIncrement", "1");
		// Edit the AC step's channels.
		TreeView tree = node(pane, "treeView");
		Fx.run(() -> {
			// Index 0 is the AC step.
			tree.getSelectionModel().select(0);
			control.editStep();
			((Button) node(dialog, "btnChannels")).fire();
			// Taken from the injector only after btnChannels has been fired.
			Parent channels = Injector.instantiateModelOrService(HPChannelSelectView.class).getView();
			((ChoiceBox) node(channels, "cmbCH1")).setValue("HIGH");
			((ChoiceBox) node(channels, "cmbCH2")).setValue("LOW");
			((Button) node(channels, "btnSet")).fire();
			((Button) node(dialog, "btnOk")).fire();
		});
		HPTestOnDeviceStep ac = (HPTestOnDeviceStep) tree.getRoot().getChildren().get(0);
		// Channels that were not set stay OPEN, and all eight are listed.
		assertEquals("Channel: CH1=HIGH,CH2=LOW,CH3=OPEN,CH4=OPEN,CH5=OPEN,CH6=OPEN,CH7=OPEN,CH8=OPEN", ac.channel.getValue());
		// Six rows: one for each step, including the pause, protocol field and filename steps.
		assertEquals(6, rows.size());
		// An unchanged edit of the protocol field keeps one standard value.
		Fx.run(() -> {
			// Index 4 is the protocol field step.
			tree.getSelectionModel().select(4);
			control.editStep();
			((Button) node(dialog, "btnOk")).fire();
		});
		// Still one child, so confirming an unchanged edit does not add a second standard value.
		assertEquals(1, ((TreeItem) tree.getRoot().getChildren().get(4)).getChildren().size());

		runPlan();
		// The DC step fails because its measured 0.002000 mA is above its 0.001 mA high limit. AC
		// passes with 0.6283 mA between 0.1 and 1 mA, and IR passes with 500 MΩ above its 100 MΩ
		// low limit.
		assertEquals("PASS,FAIL,PASS,PASS,PASS,PASS", results());
		assertEquals("0.6283 mA", rows.get(0).getMaxValue());
		assertEquals("1000 V", rows.get(0).getMaxVoltage());
		assertEquals("0.002000 mA", rows.get(1).getMaxValue());
		assertEquals("500.0 MΩ", rows.get(2).getMinValue());

		// The chart button of the passed AC row opens the graph with the voltage ramp.
		Fx.run(() -> ((Button) node((Parent) Injector.instantiateModelOrService(HPTestPlanView.class).getView(), "tableView").lookup(".table-cell .button")).fire());
		// Series 0 of diagram1 holds the voltage samples.
		List<XYChart.Data> volts = Fx.call(() -> ((XYChart.Series) ((LineChart) node((Parent) Injector.instantiateModelOrService(GraphView.class).getView(), "diagram1"))
				.getData().get(0)).getData());
		assertTrue(Fx.call(() -> Injector.instantiateModelOrService(GraphView.class).getStage().isShowing()));
		// With 0.5 s rise and fall, the first and last samples lie below the 1000 V peak, and the
		// peak is exactly 1000.
		assertTrue(((Number) volts.get(0).getYValue()).intValue() < 1000);
		assertEquals(1000, volts.stream().mapToInt(d -> ((Number) d.getYValue()).intValue()).max().getAsInt());
		assertTrue(((Number) volts.get(volts.size() - 1).getYValue()).intValue() < 1000);

		// A reset shows "-" in the result cells, not the last result.
		Fx.run(() -> ((HPTestPlanViewPresenter) Injector.instantiateModelOrService(HPTestPlanView.class).getPresenter()).resetResults());
		Parent table = node((Parent) Injector.instantiateModelOrService(HPTestPlanView.class).getView(), "tableView");
		// Counts only cells whose column id is tblColResult and whose text is "-"; all six must
		// show it.
		waitFor(() -> table.lookupAll(".table-cell").stream()
				.filter(c -> "tblColResult".equals(((TableCell<?, ?>) c).getTableColumn().getId()) && "-".equals(((Labeled) c).getText())).count() == 6);
	}

	@Test
	@Order(2)
	void firmwareChoiceSwitchesCurrentUnit() throws Exception {
		Fx.run(control::openDeviceSettings);
		CheckBox newFirmware = node(Injector.instantiateModelOrService(DeviceSettingsView.class).getView(), "chbNewFirmware");
		Fx.run(newFirmware::fire);
		// The checkbox stores its state at once as the string "true".
		assertEquals("true", props.get("hipotNewFirmware"));
		Fx.run(control::addStep);
		// A new add dialog shows current in µA once the new firmware is chosen.
		assertEquals("µA", Fx.call(() -> ((Label) node(dialog, "lblHighUnit")).getText()));
		// An unchanged edit of the AC step keeps its limits of 1 mA / 0.1 mA, now in µA.
		TreeView tree = node(pane, "treeView");
		Fx.run(() -> {
			tree.getSelectionModel().select(0);
			control.editStep();
			((Button) node(dialog, "btnOk")).fire();
		});
		HPTestOnDeviceStep ac = (HPTestOnDeviceStep) tree.getRoot().getChildren().get(0);
		// Limits of 1 mA and 0.1 mA become 1000 µA and 100 µA.
		assertEquals("High Limit: 1000 µA, Low Limit: 100 µA", ac.highLimit.getValue() + ", " + ac.lowLimit.getValue());
		Fx.run(() -> {
			// Switching back restores mA; the add dialog that addStep leaves open is hidden
			// afterwards.
			newFirmware.fire();
			control.addStep();
		});
		assertEquals("mA", Fx.call(() -> ((Label) node(dialog, "lblHighUnit")).getText()));
		Fx.run(() -> dialog.getScene().getWindow().hide());
	}

	@Test
	@Order(3)
	void protocolSettingsAndExport(@TempDir Path folder) throws Exception {
		Fx.run(() -> {
			control.openSettings();
			Parent settings = Injector.instantiateModelOrService(HPTestPlanSettingsView.class).getView();
			((TextField) node(settings, "txtAutoExportPath")).setText(folder + "/");
			((TextField) node(settings, "txtHeaderImagePath")).setText(new File(System.getProperty("basedir"), "src/main/resources/images/logo_black.png").getPath());
			for (String id : List.of("chbAutoExport", "chbAutoExportPDF", "chbAutoExportXLSX", "chbAutoExportCSV", "chbShowDate", "chbShowUser"))
				((CheckBox) node(settings, id)).setSelected(true);
			((Button) node(settings, "btnSave")).fire();
			// Sets the user that the export writes as "User: tester".
			bus.post(new com.telratec.stmeter.events.ChangeUserEvent("tester", false));
		});
		assertEquals("true", props.get("protocolAutoExportCSV"));
		runPlan();
		runPlan();
		// "Prefix + Number" takes the next number when the files of the first exist.
		String csv = Files.readString(folder.resolve("HP2.csv"));
		assertTrue(csv.contains("User: tester") && csv.contains("Operator: Smith"), csv);
		// The CSV is semicolon-separated; the DC row carries its measured values, voltage and
		// FAIL.
		assertTrue(csv.contains("2;DC test;Device: DC;0.002000 mA;0.002000 mA;1000 V;FAIL"), csv);
		try (XSSFWorkbook book = new XSSFWorkbook(folder.resolve("HP1.xlsx").toFile())) {
			// The IR step is on the fourth row from the sheet's last row.
			assertEquals("IR test", book.getSheetAt(0).getRow(book.getSheetAt(0).getLastRowNum() - 3).getCell(1).getStringCellValue());
		}
		try (var pdf = Loader.loadPDF(folder.resolve("HP1.pdf").toFile())) {
			assertTrue(new PDFTextStripper().getText(pdf).contains("AC test"));
		}
	}

	@Test
	@Order(4)
	void refusedInputAddsNoStep() throws Exception {
		// The voltage "x" is refused: the dialog stays open with an error and the table keeps six
		// rows.
		device("Bad", "DC", "x", "1", "", false);
		assertEquals("Invalid input", Fx.call(() -> ((Label) node(dialog, "lblError")).getText()));
		assertEquals(6, rows.size());
		Fx.run(() -> dialog.getScene().getWindow().hide());
	}

	@Test
	@Order(5)
	void failingStepRepeatsUntilStopped() throws Exception {
		TreeView tree = node(pane, "treeView");
		Fx.run(() -> {
			// Removes index 0 until the tree is empty, leaving a plan with nothing in it.
			while (!tree.getRoot().getChildren().isEmpty()) {
				tree.getSelectionModel().select(0);
				control.removeStep();
			}
		});
		// Repeat is on and the step fails its 0.001 mA limit, so it runs again and again.
		device("DC repeat", "DC", "1000", "0.001", "", true);
		Fx.run(control::startPlan);
		HPTestOnDeviceStep step = (HPTestOnDeviceStep) tree.getRoot().getChildren().get(0);
		// Waits for at least two repeats while the row shows "REPEAT TEST".
		waitFor(() -> step.getNrOfRepeates() >= 2 && rows.get(0).getResult().equals("REPEAT TEST"));
		Fx.run(control::stopPlan);
		waitFor(() -> node(pane, "btnStop").isDisabled());
		// After the stop, the only row shows FAIL.
		assertEquals("FAIL", results());
	}
}
