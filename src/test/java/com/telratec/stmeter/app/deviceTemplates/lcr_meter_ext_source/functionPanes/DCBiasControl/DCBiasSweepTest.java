/*
 * Runs the DC bias control pane on the LCR page with an external source, in order: enabling it, a
 * sweep over the default currents, list edits with a second sweep, then a missing reply and a
 * failed save. Two StandIn processes, the meter on port 0 and the source on port 1, share one
 * state file passed in STAND_IN_STATE, and the tests read the source's output state from that
 * file. poll() repeats a check on the FX thread until it returns something other than null, and
 * every test relies on the state left by the tests before it.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBiasControl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.Fx;
import com.telratec.stmeter.StandIn;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LcrPanes;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias.DCBiasTableValue;
import com.telratec.stmeter.events.ConnectedToBothDevicesEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** DC bias current sweep against an LCR meter stand-in (port 0) and a current source stand-in (port 1). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DCBiasSweepTest {

	static Path state;
	static StandIn lcr, source;
	static LCRMeterPresenter lcrPage;
	static DCBiasControlPresenter p;

	@BeforeAll
	static void setUp() throws Exception {
		// The shared state file; it is deleted in tearDown.
		state = Files.createTempFile("stmeter-dcbias", ".state");
		Map<String, String> env = Map.of("STAND_IN_STATE", state.toString());
		lcr = new StandIn("lcr", "dcbias-lcr", "ST2829", env);
		source = new StandIn("source", "dcbias-source", "ST1771", env);
		Fx.run(() -> {
			// the LCR page as the main window shows it for a model paired with a DC source
			LCRMeterView page = Injector.instantiateModelOrService(LCRMeterView.class);
			lcrPage = (LCRMeterPresenter) page.getPresenter();
			lcrPage.setExternal_source(true);
			p = (DCBiasControlPresenter) Injector.instantiateModelOrService(DCBiasControlView.class).getPresenter();
			Stage stage = new Stage();
			stage.setScene(new Scene(page.getView()));
			stage.show();
		});
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Copied first because hiding a window removes it from Window.getWindows while the list is
		// being walked.
		Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
		SerialPortHandler.getInstance(0).closeSerialPort();
		SerialPortHandler.getInstance(1).closeSerialPort();
		lcr.close();
		source.close();
		Files.deleteIfExists(state);
	}

	@Test
	@Order(1)
	void paneStaysDisabledWithOnlyTheMeterConnected() throws Exception {
		EventBus bus = Injector.instantiateModelOrService(EventBus.class);
		assertTrue(SerialPortHandler.getInstance(0).openSerialPort(lcr.link));
		Fx.run(() -> bus.post(new ConnectedToSerialPortEvent()));
		// With only the meter connected, the pane's buttons stay disabled.
		assertTrue(Fx.call(p.btnBox::isDisabled));

		// the meter measures the inductor (as set by the user), then the source joins on port 1
		SerialPortHandler.getInstance(0).sendSerialPort("FUNC:IMP lsq");
		assertTrue(SerialPortHandler.getInstance(1).openSerialPort(source.link));
		// The event for both devices enables the buttons.
		Fx.run(() -> bus.post(new ConnectedToBothDevicesEvent()));
		assertTrue(!Fx.call(p.btnBox::isDisabled));
		Fx.run(() -> p.titledPane.setExpanded(true));
		// Expanding the pane puts its bias view into the page's graphics stack.
		assertTrue(Fx.call(() -> lcrPage.stackPaneGraphics.getChildren().contains(p.dcBiasView.getView())));
	}

	@Test
	@Order(2)
	void sweepsTheDefaultCurrents() throws Exception {
		List<Boolean> onFx = new ArrayList<>();
		// Records, for each change to Start's disabled state, whether it happened on the FX
		// thread.
		Fx.run(() -> p.btnStart.disableProperty().addListener((o, was, is) -> onFx.add(Platform.isFxApplicationThread())));
		Fx.run(p.btnStart::fire);
		List<DCBiasTableValue> rows = sweepResult(6);
		assertEquals(List.of(true, true), onFx); // disabled by the start, enabled again at the end, both on the FX thread
		// The defaults run from 1.5 to 4.0 in steps of 0.5, which gives six rows.
		assertEquals(List.of("1.5", "2.0", "2.5", "3.0", "3.5", "4.0"), rows.stream().map(DCBiasTableValue::getCurrent).collect(Collectors.toList()));
		// The inductance must fall each time the current rises.
		for (int i = 1; i < rows.size(); i++)
			assertTrue(microHenry(rows.get(i)) < microHenry(rows.get(i - 1)), rows.toString());
		assertEquals(1.0, (double) Fx.call(p.pgInd::getProgress));
		// The source's output was switched off after the sweep.
		assertTrue(Files.readString(state).contains("\"on\": false"));
	}

	@Test
	@Order(3)
	void editsTheListAndSweepsAgain() throws Exception {
		Fx.run(() -> {
			// 0.5 is appended to the list, and then x is typed for the refused add below.
			p.txtNewValue.setText("0.5");
			p.btnAdd.fire();
			p.txtNewValue.setText("x");
		});
		// Fired without waiting, so the test thread can close the warning.
		Platform.runLater(p.btnAdd::fire);
		press(dialog("Please insert a valid value."), ButtonType.OK);
		Fx.run(() -> {
			// Starting from 1.5, 2, 2.5, 3, 3.5, 4, 0.5: moving index 6 up puts 0.5 before 4,
			// moving index 0 down swaps 1.5 and 2, and removing 3.5 leaves 2, 1.5, 2.5, 3, 0.5, 4.
			p.listBIASValues.getSelectionModel().select(6);
			p.btnUp.fire();
			p.listBIASValues.getSelectionModel().select(0);
			p.btnDown.fire();
			p.listBIASValues.getSelectionModel().select("3.5");
			p.btnRemove.fire();
		});
		assertEquals(List.of("2", "1.5", "2.5", "3", "0.5", "4"), Fx.call(() -> List.copyOf(p.listBIASValues.getItems())));

		Platform.runLater(p.btnStart::fire);
		// The table already has rows, so Start asks to clear it, and the test answers Yes.
		press(dialog("Clear Table and Charts?"), ButtonType.YES);
		List<DCBiasTableValue> rows = sweepResult(6);
		// Rows follow the list order, so row 4 is at 0.5, row 1 at 1.5 and row 0 at 2; a lower
		// current must give a higher inductance.
		assertTrue(microHenry(rows.get(4)) > microHenry(rows.get(1)) && microHenry(rows.get(1)) > microHenry(rows.get(0)));
		String csv = Fx.call(p.dcBiasPresenter::tableToCSV);
		// The CSV starts with a header, then rows in sweep order with the current written as 2.0.
		assertTrue(csv.startsWith("Current [A],Inductance\n2.0," + rows.get(0).getInductance() + "\n1.5,"), csv);
	}

	@Test
	@Order(4)
	void noReplyAddsNoRowAndAnUnwritableFileIsReported() throws Exception {
		// With no reply stored, reading a value must add no row, so the count stays at 6.
		SerialPortHandler.getInstance(0).resetValues(); // the meter did not answer within the wait
		Fx.run(() -> p.dcBiasPresenter.readAndSetTableValues(5, "lsq"));
		assertEquals(6, (int) Fx.call(() -> p.dcBiasPresenter.getTableValues().size()));

		// File > Save to a place that cannot be written, through the desktop's save dialog
		String file = "/proc/results.csv";
		// Takes the expected message from the same failing open, so it matches the platform's
		// wording.
		String error = assertThrows(FileNotFoundException.class, () -> new FileOutputStream(file)).getMessage();
		LcrPanes.saveAs(() -> Injector.instantiateModelOrService(EventBus.class).post(new SaveEvent()), file);
		press(dialog(error), ButtonType.OK);
	}

	/** Waits until the sweep has ended with n rows. */
	@SuppressWarnings("unchecked")
	static List<DCBiasTableValue> sweepResult(int n) throws Exception {
		// The ternary gives null instead of false, so poll keeps waiting until Start is enabled
		// and n rows exist.
		poll(() -> !p.btnStart.isDisabled() && p.dcBiasPresenter.getTableValues().size() == n ? true : null);
		return Fx.call(() -> List.copyOf(p.dcBiasPresenter.getTableValues()));
	}

	static double microHenry(DCBiasTableValue row) {
		assertTrue(row.getInductance().endsWith("µH"), row.getInductance());
		// Commas are removed before parsing, so 1,234.5µH reads as 1234.5.
		return Double.parseDouble(row.getInductance().replace("µH", "").replace(",", ""));
	}

	static DialogPane dialog(String text) throws Exception {
		// Skips windows without a scene and matches the text against either the header or the
		// content.
		return poll(() -> Window.getWindows().stream().map(Window::getScene)
				.filter(s -> s != null && s.getRoot() instanceof DialogPane).map(s -> (DialogPane) s.getRoot())
				.filter(d -> text.equals(d.getHeaderText()) || text.equals(d.getContentText())).findFirst().orElse(null));
	}

	static void press(DialogPane dialog, ButtonType type) throws Exception {
		Fx.run(((Button) dialog.lookupButton(type))::fire);
	}

	/** Polls on the FX thread until the result is not null (60 s at most). */
	static <T> T poll(Callable<T> check) throws Exception {
		// 600 tries × 100 ms, then AssertionError.
		for (int i = 0; i < 600; i++) {
			T result = Fx.call(check);
			if (result != null)
				return result;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
