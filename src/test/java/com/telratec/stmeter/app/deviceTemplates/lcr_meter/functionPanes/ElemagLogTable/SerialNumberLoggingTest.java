package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telratec.stmeter.Fx;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LcrPanes;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag.LoggingControlelemagView;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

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
		assertTrue(second.getValue2().matches(" 0\\.0000001\\d*"), second.getValue2());

		// After a confirmed clear the numbers start again; units in the cells this time.
		LcrPanes.fireAndConfirm(root, "#btnClear");
		Fx.run(() -> ((CheckBox) root.lookup("#chbUnitHeaders")).fire());
		LogTable_ElemagValue first = start(1);
		assertEquals("E-5", first.getSerialNum());
		assertTrue(first.getValue2().matches(" 100\\.0\\d{3} nF"), first.getValue2());

		table.measDispPresenter = LcrPanes.presenter(MeasDispView.class);
		String csv = Fx.call(() -> table.tableToCSV());
		assertTrue(csv.endsWith("S/N;D [];Cp [F]\nE-5;" + first.getValue1() + ";" + first.getValue2() + "\n"), csv);
		assertEquals(first.getValue2(), Fx.call(() -> table.tableToXLSX().getSheetAt(0).getRow(4).getCell(2).getStringCellValue()));
	}
}
