/*
 * Drives the test plan control pane and its table through tests run in a fixed order that share
 * state. Steps built in the first test are later run, exported and repeated, so each test depends
 * on the ones before it. A PropertyService on the injector's EventBus answers property load and
 * store events from an in-memory map, which lets the settings test inspect what was saved. Helpers
 * find dialogs by window title or DialogPane and fill fields by id on the FX thread. waitFor polls
 * for up to 60 s and then asserts, and protocol files go to a temporary auto-export folder.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl;

import static org.junit.jupiter.api.Assertions.*;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.Fx;
import com.telratec.stmeter.StandIn;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanTableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog.BarcodeField;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSettings.TestPlanSettingsView;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.*;

/** The test plan jobs in order: build, protocol settings, run, export, repeat; then refused input. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TestPlanControlTest {

	/**
	 * Holds the stored properties, keyed by name, for this test run only.
	 */
	static final Map<String, String> props = new HashMap<>();
	static StandIn standIn;
	static EventBus bus;
	static TestPlanControlViewPresenter p;
	static Parent table;
	static Path dir;

	public static class PropertyService {
		/**
		 * Replies only for keys that are already stored; an unknown key gets no reply at all.
		 */
		@Subscribe public void load(LoadPropertiesEvent e) {
			if (props.containsKey(e.key))
				bus.post(new ReturnLoadedPropertiesEvent(e.requester, e.key, props.get(e.key)));
		}
		@Subscribe public void store(StorePropertiesEvent e) { props.put(e.key, e.value); }
	}

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn("lcr", "issue8-testplan", "ST2830");
		assertTrue(SerialPortHandler.getInstance(0).openSerialPort(standIn.link));
		// Set as the auto-export path in the settings test, so protocol files land here.
		dir = Files.createTempDirectory("issue8");
		bus = Fx.call(() -> Injector.instantiateModelOrService(EventBus.class));
		// Registered before the views are built, so property loads made while they start can
		// already be answered.
		bus.register(new PropertyService());
		Fx.run(() -> {
			TestPlanControlView view = Injector.instantiateModelOrService(TestPlanControlView.class);
			p = (TestPlanControlViewPresenter) view.getPresenter();
			table = Injector.instantiateModelOrService(TestPlanView.class).getView();
			Stage stage = new Stage();
			stage.setScene(new Scene(new HBox(view.getView(), table), 1100, 600));
			stage.show();
		});
	}

	@AfterAll
	static void stop() throws Exception {
		SerialPortHandler.getInstance(0).closeSerialPort();
		standIn.close();
	}

	@Test @Order(1)
	void buildEditAndRemoveSteps() throws Exception {
		// Seven steps are added in this order; the indexes passed to edit and step refer to it.
		add("Protocol field", "Operator", d -> text(d, "txtStandardValue", "Alice"));
		// The later run with ABC12345XYZ gives Lot ABC and Serial 12345, so the numbers are
		// inclusive 1-based character positions: 1 to 3, then 4 to 8.
		add("Barcode scan", "Part", d -> ((TableView<BarcodeField>) d.lookup("#tblBarcode")).getItems()
				.setAll(new BarcodeField("Lot", "1", "3"), new BarcodeField("Serial", "4", "8")));
		// Limits 90 to 110 with the n prefix; the 100 nF part passes.
		add("Device test", "Cp ok", d -> limits(d, "110", "90", "n"));
		// Limits 1 to 2 with the µ prefix; the same part fails this step.
		add("Device test", "Cp off", d -> limits(d, "2", "1", "\u00b5"));
		add("Pause", "Wait", d -> text(d, "txtContinueAfter", "1"));
		add("Pause", "Remove me", d -> { });
		// Prefix plus a number gives the protocol files the names run1, run2 and so on.
		add("Filename", "", d -> { choose(d, "cmbMode", "Prefix + Number"); text(d, "txtPrefix", "run"); });
		edit(3, d -> text(d, "txtName", "Cp far off"));
		// Editing a protocol field replaces its standard value; an empty one leaves none.
		edit(0, d -> text(d, "txtStandardValue", ""));
		// A protocol field's children show its standard value; an empty value leaves none.
		assertEquals("[]", Fx.call(() -> step(0).getChildren().toString()));
		edit(0, d -> text(d, "txtStandardValue", "Alice"));
		assertEquals(1, Fx.call(() -> step(0).getChildren().size()));
		// Removes index 5, the Remove me step, which leaves six steps.
		Fx.run(() -> { p.treeView.getSelectionModel().select(step(5)); p.handleRemove(); });

		assertEquals("Operator, Part, Cp ok, Cp far off, Wait, Filename", Fx.call(() -> names(p.treeView.getRoot().getChildren())));
		// The step's settings appear as child items, with the limits in the chosen µ prefix.
		assertEquals("[Function: Cp-D, Swap: false, Time: 0, High Limit: 2 \u00b5F, Low Limit: 1 \u00b5F, Frequency: 1000, Speed: MED, Repeat until passed: false]",
				Fx.call(() -> step(3).getChildren().stream().map(i -> ((TreeItem) i).getValue()).toList().toString()));
		// The table has five rows, because the Filename step gets none.
		assertEquals("Operator, Part, Cp ok, Cp far off, Wait", Fx.call(() -> names(rows())));
		assertEquals("Cp-D", Fx.call(() -> rows().get(2).getFunction()));
	}

	@Test @Order(2)
	void protocolSettingsAreSavedAndKept() throws Exception {
		// Lookups go to the injector's settings view, which handleSettings is expected to show.
		Parent settings = Fx.call(() -> Injector.instantiateModelOrService(TestPlanSettingsView.class).getView());
		Fx.run(() -> {
			p.handleSettings();
			for (String box : List.of("chbAutoExport", "chbAutoExportPDF", "chbAutoExportXLSX", "chbAutoExportCSV", "chbShowDate", "chbShowTime", "chbShowUser"))
				((CheckBox) settings.lookup("#" + box)).setSelected(true);
			// The trailing slash lets file names be appended directly to the path.
			text(settings, "txtAutoExportPath", dir + "/");
			((Button) settings.lookup("#btnSave")).fire();
		});
		// Save stored each setting through StorePropertiesEvent into props.
		assertEquals("true", props.get("protocolAutoExportCSV"));
		assertEquals(dir + "/", props.get("protocolAutoExportPath"));
		Fx.run(() -> p.handleSettings());
		// After reopening, the box is still checked, so the dialog shows the saved values.
		assertTrue(Fx.call(() -> ((CheckBox) settings.lookup("#chbShowUser")).isSelected()));
		Fx.run(() -> ((Button) settings.lookup("#btnCancel")).fire());
	}

	@Test @Order(3)
	void runMarksRowsAndShowsValues() throws Exception {
		// Answers the barcode prompt and waits until the run has ended.
		run("ABC12345XYZ");
		// Only Cp far off (1 to 2 µF) fails, since the part is about 100 nF.
		assertEquals("PASS, PASS, PASS, FAIL, PASS", Fx.call(() -> rows().stream().map(TestPlanTableValue::getResult).collect(Collectors.joining(", "))));
		String max = Fx.call(() -> rows().get(2).getMaxValue());
		assertTrue(max.endsWith("nF"), max);
		assertEquals("Cp", Fx.call(() -> ((Label) table.lookup("#lblMeasFunc1")).getText()));
		// Shows 1 µF, the low limit of the last device test that ran.
		assertEquals("1 \u00b5F", Fx.call(() -> ((Label) table.lookup("#lblLowLimit")).getText()));
		// A reset shows "-" in the result cells, not the last result.
		Fx.run(() -> p.testPlanViewPresenter.resetResults());
		// Counts result-column cells that read -; all five rows must show it. This is polled
		// because the cells redraw later.
		waitFor(() -> table.lookupAll(".table-cell").stream()
				.filter(c -> "tblColResult".equals(((TableCell<?, ?>) c).getTableColumn().getId()) && "-".equals(((Labeled) c).getText())).count() == 5);
	}

	@Test @Order(4)
	void protocolFilesTakeTheNextNumber() throws Exception {
		// The run1 files were written by the auto export after the first run.
		String csv = Files.readString(dir.resolve("run1.csv"));
		// Lists the protocol field value and the barcode with its two parts, ABC and 12345.
		assertTrue(csv.contains("Operator;Alice\nPart;ABC12345XYZ\nLot;ABC\nSerial;12345\n"), csv);
		assertTrue(csv.contains("4;Cp far off;Cp-D;"), csv);
		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(dir.resolve("run1.xlsx").toFile()))) {
			// Zero-based sheet row 12, column 5 holds the failed step's result.
			assertEquals("FAIL", book.getSheetAt(0).getRow(12).getCell(5).getStringCellValue());
		}
		try (var pdf = Loader.loadPDF(new File(dir.toFile(), "run1.pdf"))) {
			assertTrue(new PDFTextStripper().getText(pdf).contains("Cp far off Cp-D"));
		}
		// A second run must name its files with the next number, run2.
		run("DEF");
		assertTrue(Files.exists(dir.resolve("run2.pdf")) && Files.exists(dir.resolve("run2.xlsx")) && Files.exists(dir.resolve("run2.csv")));
	}

	@Test @Order(5)
	void failingStepIsRepeatedUntilStopped() throws Exception {
		// Cp far off can never pass, so with Repeat on it is measured again and again.
		edit(3, d -> ((CheckBox) d.lookup("#chbRepeat")).setSelected(true));
		Fx.run(() -> p.handleStart());
		answer("GHI");
		// ([3-9]|\d\d+) matches 3 to 9 or any number of two or more digits, so the status has
		// reached at least the third repeat.
		waitFor(() -> p.lblStatus.getText().matches("Cp far off: repeat ([3-9]|\\d\\d+)") && rows().get(3).getResult().equals("REPEAT TEST"));
		Fx.run(() -> p.handleStop());
		waitFor(() -> !p.btnStart.isDisabled());
		// After Stop the repeating row settles on FAIL.
		assertEquals("FAIL", Fx.call(() -> rows().get(3).getResult()));
	}

	@Test @Order(6)
	void dialogRefusesInvalidInput() throws Exception {
		Fx.run(() -> p.handleAdd());
		Fx.run(() -> {
			Parent d = dialog();
			choose(d, "cmbKind", "Filename");
			choose(d, "cmbMode", "Prefix + Number");
			// An increment of 0 is refused for Prefix + Number.
			text(d, "txtIncrement", "0");
			((Button) d.lookup("#btnOk")).fire();
			assertEquals("The increment must be at least 1", ((Label) d.lookup("#lblError")).getText());
			// The kind is switched in the same dialog; a high limit that is not a number is
			// refused.
			choose(d, "cmbKind", "Device test");
			text(d, "txtName", "x");
			text(d, "txtHighLimit", "abc");
			((Button) d.lookup("#btnOk")).fire();
			assertEquals("Please enter valid numbers", ((Label) d.lookup("#lblError")).getText());
			((Button) d.lookup("#btnCancel")).fire();
		});
		// Cancel added nothing, so the six steps remain.
		assertEquals(6, Fx.call(() -> p.treeView.getRoot().getChildren().size()));
	}

	static void run(String barcode) throws Exception {
		Fx.run(() -> p.handleStart());
		answer(barcode);
		waitFor(() -> !p.btnStart.isDisabled());
	}

	/** Types the answer into the prompt the run shows (barcode scan). */
	static void answer(String text) throws Exception {
		waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
		Fx.run(() -> {
			// Takes the first dialog window and finds the prompt's text field by style class.
			DialogPane pane = (DialogPane) Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().get().getScene().getRoot();
			((TextField) pane.lookup(".text-field")).setText(text);
			((Button) pane.lookupButton(ButtonType.OK)).fire();
		});
	}

	static void add(String kind, String name, Consumer<Parent> fill) throws Exception {
		Fx.run(() -> p.handleAdd());
		Fx.run(() -> {
			Parent d = dialog();
			choose(d, "cmbKind", kind);
			text(d, "txtName", name);
			fill.accept(d);
			((Button) d.lookup("#btnOk")).fire();
		});
	}

	static void edit(int index, Consumer<Parent> change) throws Exception {
		Fx.run(() -> { p.treeView.getSelectionModel().select(step(index)); p.handleEdit(); });
		Fx.run(() -> { change.accept(dialog()); ((Button) dialog().lookup("#btnOk")).fire(); });
	}

	/**
	 * Finds the add or edit window by its title ending in test step; get() throws if none is open.
	 */
	static Parent dialog() {
		return Window.getWindows().stream().filter(w -> w instanceof Stage && String.valueOf(((Stage) w).getTitle()).endsWith("test step"))
				.findFirst().get().getScene().getRoot();
	}

	/**
	 * Both limits use the same prefix.
	 */
	static void limits(Parent d, String high, String low, String prefix) {
		text(d, "txtHighLimit", high);
		text(d, "txtLowLimit", low);
		choose(d, "cmbHighPrefix", prefix);
		choose(d, "cmbLowPrefix", prefix);
	}

	static void text(Parent d, String id, String text) { ((TextField) d.lookup("#" + id)).setText(text); }

	static void choose(Parent d, String id, String value) { ((ChoiceBox<String>) d.lookup("#" + id)).setValue(value); }

	static TreeItem step(int index) { return (TreeItem) p.treeView.getRoot().getChildren().get(index); }

	/**
	 * A copy, so callers can read the rows without holding the live list.
	 */
	static List<TestPlanTableValue> rows() { return List.copyOf(p.testPlanViewPresenter.getTableValues()); }

	/**
	 * Takes tree items by their value and table rows by their name, joined with commas.
	 */
	static String names(List<?> items) {
		return items.stream().map(i -> i instanceof TreeItem ? ((TreeItem) i).getValue().toString() : ((TestPlanTableValue) i).getName()).collect(Collectors.joining(", "));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 600 × 100 ms gives at most 60 s before the final assertion.
		for (int i = 0; i < 600 && !Fx.call(condition); i++)
			Thread.sleep(100);
		assertTrue(Fx.call(condition));
	}
}
