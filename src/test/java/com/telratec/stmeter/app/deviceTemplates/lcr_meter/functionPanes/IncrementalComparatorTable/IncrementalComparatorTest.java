/*
 * Drives the incremental comparator control and pass/fail table panes, which LcrPanes shows side
 * by side against a StandIn on port 0, through their FX controls. start() fills the two limit
 * fields and fires Start. It then waits for Start to be enabled again before it counts the table's
 * rows, so the count grows across calls within one test. The tests also check the CSV and XLSX
 * export, a header query made with the port closed, and a save to an unwritable path that is
 * reported in a dialog.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telratec.stmeter.Fx;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorControl.IncrementalComparatorControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LcrPanes;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorControl.IncrementalComparatorControlPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.utils.SerialPortHandler;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IncrementalComparatorTest {

	/**
	 * Shared by all tests: root is the HBox holding both panes and serves id lookups; table is the
	 * pass/fail table's presenter fetched through the injector.
	 */
	static Parent root;
	static IncrementalPassFailTablePresenter table;

	@BeforeAll
	static void setUp() throws Exception {
		root = LcrPanes.show("issue6-incremental", IncrementalComparatorControlView.class, IncrementalPassFailTableView.class);
		table = LcrPanes.presenter(IncrementalPassFailTableView.class);
	}

	@AfterAll
	static void tearDown() throws Exception {
		LcrPanes.close();
	}

	/** Starts one part with the given limits; returns the rows once the start button is free again. */
	static int start(String low, String high) throws Exception {
		Fx.run(() -> {
			((TextField) root.lookup("#tfLowLimit")).setText(low);
			((TextField) root.lookup("#tfHighLimit")).setText(high);
			((Button) root.lookup("#btnStart")).fire();
		});
		// Start is disabled while a part is measured, so an enabled button means the row, if any,
		// is in. LcrPanes.waitUntil gives up silently after 30 s, so a stuck run shows up as a
		// wrong row count, not as a timeout.
		LcrPanes.waitUntil(() -> !root.lookup("#btnStart").isDisabled());
		// Read on the FX thread; the count includes rows from earlier start calls in the same
		// test.
		return Fx.call(() -> table.getTableValues().size());
	}

	@Test
	void passThenFailWithSerialNumbersAndExport() throws Exception {
		Fx.run(() -> ((TextField) root.lookup("#tfSerialNumPrefix")).setText("P-"));
		// The stand-in's part is 100 nF (plus the fixture's stray pF).
		assertEquals(1, start("95e-9", "105e-9"));
		// The high limit is written with a decimal comma and is still taken as a number, since a
		// second row appears; the part is above 99.5 nF, so it fails.
		assertEquals(2, start("99e-9", "99,5e-9"));
		// Not a number: refused, no row.
		assertEquals(2, start("low", "105e-9"));

		// Assigned by hand before the export; the export's header, checked below for the quantity
		// and unit name, is built with it.
		table.measDispPresenter = LcrPanes.presenter(MeasDispView.class);
		String csv = Fx.call(() -> table.tableToCSV());
		// Each row holds the serial number (prefix plus a running count), the measured value as a
		// plain decimal near 1e-7 F, both limits and the result. The refused start left no third
		// row.
		assertTrue(csv.matches("(?s).*\nP-1; 0\\.0000001\\d* F;95e-9;105e-9;pass\nP-2; 0\\.0000001\\d* F;99e-9;99.5e-9;fail\n"), csv);
		// The third CSV line holds the column titles; its second field names the measured quantity
		// and unit.
		assertEquals("Cp [F]", csv.split("\n")[2].split(";")[1]);
		// Zero-based sheet row 5, column 4 is the second part's result.
		assertEquals("fail", Fx.call(() -> table.tableToXLSX().getSheetAt(0).getRow(5).getCell(4).getStringCellValue()));
	}

	@Test
	void silentMeterDoesNotHangTheHeaderQuery() throws Exception {
		// With the port closed nothing answers the query, which must still return so the FX thread
		// is freed.
		SerialPortHandler.getInstance(0).closeSerialPort();
		// Nothing answers now: the query gives up (about 15 s) instead of blocking the FX thread.
		Fx.run(() -> table.setMeasDispFunctionAndUnits());
		// Reopens the same link so that later tests still reach a meter.
		assertTrue(SerialPortHandler.getInstance(0).openSerialPort(LcrPanes.standIn.link));
	}

	@Test
	void unwritableSaveFileIsReported() throws Exception {
		// saveAs posts handleSaveEvent to the FX thread, then types the path into the desktop save
		// dialog; no file can be created under /proc.
		LcrPanes.saveAs(() -> ((IncrementalComparatorControlPresenter) LcrPanes.presenter(IncrementalComparatorControlView.class)).handleSaveEvent(null),
				"/proc/results.xlsx");
		LcrPanes.waitUntil(() -> error() != null);
		// The dialog's text is the exception message from opening that path for writing.
		assertEquals("/proc/results.xlsx (No such file or directory)", Fx.call(() -> error().getContentText()));
		// Hidden so that later window searches do not find it.
		Fx.run(() -> error().getScene().getWindow().hide());
	}

	/**
	 * Returns the open dialog whose text starts with /proc/, or null while none is shown; polled
	 * by waitUntil.
	 */
	static DialogPane error() {
		return Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
				.filter(p -> p.getContentText().startsWith("/proc/")).findFirst().orElse(null);
	}
}
