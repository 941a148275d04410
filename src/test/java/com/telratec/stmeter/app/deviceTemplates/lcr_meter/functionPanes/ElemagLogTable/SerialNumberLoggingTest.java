/*
 * Runs the elemag logging control and its log table through LcrPanes against an instrument
 * process. It checks serial numbering, units in headers or cells, CSV and XLSX export, the error
 * shown for a file that cannot be written, and recovery after the port closes during a run. start
 * fires Start and waits until the table holds the expected number of rows with Start enabled
 * again, then returns the last row.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.Fx;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LcrPanes;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag.LoggingControlelemagView;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SerialNumberLoggingTest {

	static Parent root;
	static LogTableViewElemagPresenter table;

	@BeforeAll
	static void setUp() throws Exception {
		root = LcrPanes.show("issue6-elemag", LoggingControlelemagView.class, LogTableElemagView.class);
		table = LcrPanes.presenter(LogTableElemagView.class);
	}

	@AfterAll
	static void tearDown() throws Exception {
		LcrPanes.close();
	}

	static LogTable_ElemagValue start(int rows) throws Exception {
		Fx.run(() -> ((Button) root.lookup("#btnStart")).fire());
		// Start is disabled during a run, so both conditions together mean the run has finished.
		LcrPanes.waitUntil(() -> table.getTableValues().size() == rows && !root.lookup("#btnStart").isDisabled());
		return Fx.call(() -> (LogTable_ElemagValue) table.getTableValues().get(rows - 1));
	}

	@Test
	void twoStartsGiveConsecutiveSerialNumbersAndUnitsFollowTheCheckbox() throws Exception {
		Fx.run(() -> {
			((TextField) root.lookup("#tfSerialNumPrefix")).setText("E-");
			((TextField) root.lookup("#tfSerialNum")).setText("5");
		});
		// Units in headers: the part's 100 nF (plus the fixture's stray pF) in farads under "Cp [F]".
		assertEquals("E-5", start(1).getSerialNum());
		LogTable_ElemagValue second = start(2);
		assertEquals("E-6", second.getSerialNum());
		// With units in the headers, the value is in farads: 100 nF reads as 0.0000001….
		assertTrue(second.getValue2().matches(" 0\\.0000001\\d*"), second.getValue2());

		// After a confirmed clear the numbers start again; units in the cells this time.
		LcrPanes.fireAndConfirm(root, "#btnClear");
		Fx.run(() -> ((CheckBox) root.lookup("#chbUnitHeaders")).fire());
		LogTable_ElemagValue first = start(1);
		assertEquals("E-5", first.getSerialNum());
		// Toggling the checkbox puts units in the cells, so the same part reads "100.0xxx nF".
		assertTrue(first.getValue2().matches(" 100\\.0\\d{3} nF"), first.getValue2());

		table.measDispPresenter = LcrPanes.presenter(MeasDispView.class);
		String csv = Fx.call(() -> table.tableToCSV());
		// The CSV ends with the header row "S/N;D [];Cp [F]" followed by this one data row.
		assertTrue(csv.endsWith("S/N;D [];Cp [F]\nE-5;" + first.getValue1() + ";" + first.getValue2() + "\n"), csv);
		// Row 4, column 2 of the first sheet holds the same text as the cell value.
		assertEquals(first.getValue2(), Fx.call(() -> table.tableToXLSX().getSheetAt(0).getRow(4).getCell(2).getStringCellValue()));

		// A file that cannot be opened is reported.
		LcrPanes.saveAs(() -> Injector.instantiateModelOrService(EventBus.class).post(new SaveEvent()), "/proc/stmeter-issue6.csv");
		LcrPanes.waitUntil(() -> error() != null);
		Fx.run(() -> ((Button) error().lookupButton(ButtonType.OK)).fire());

		// A meter that does not answer (its port closed here) leaves the window usable on Start; the
		// run goes on once it answers again.
		SerialPortHandler.getInstance(0).closeSerialPort();
		// The FutureTask finishes when the fire call returns; a 5 s limit on get fails the test if
		// Start blocks the FX thread.
		FutureTask<Void> press = new FutureTask<>(() -> ((Button) root.lookup("#btnStart")).fire(), null);
		Platform.runLater(press);
		press.get(5, TimeUnit.SECONDS);
		Thread.sleep(500);
		// Reopens the same link; the pending run then completes row 2 as E-6.
		assertTrue(SerialPortHandler.getInstance(0).openSerialPort(LcrPanes.standIn.link));
		LcrPanes.waitUntil(() -> table.getTableValues().size() == 2 && !root.lookup("#btnStart").isDisabled());
		assertEquals("E-6", Fx.call(() -> ((LogTable_ElemagValue) table.getTableValues().get(1)).getSerialNum()));
	}

	static DialogPane error() {
		// Searches every open window for a DialogPane root whose content text names the file, and
		// returns null when there is none.
		return Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
				.filter(p -> p.getContentText() != null && p.getContentText().contains("stmeter-issue6")).findFirst().orElse(null);
	}
}
