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
		// Units in headers: the part's 100 nF in farads under "Cp [F]".
		LogTable_ElemagValue first = start(1);
		assertEquals("E-5", first.getSerialNum());
		assertEquals(" 0.0000001", first.getValue2());

		// Units in the cells instead.
		Fx.run(() -> ((CheckBox) root.lookup("#chbUnitHeaders")).setSelected(false));
		LogTable_ElemagValue second = start(2);
		assertEquals("E-6", second.getSerialNum());
		assertEquals(" 100.0000 nF", second.getValue2());

		table.measDispPresenter = LcrPanes.presenter(MeasDispView.class);
		String csv = Fx.call(() -> table.tableToCSV());
		assertTrue(csv.contains("S/N;D [];Cp [F]\nE-5;"), csv);
		assertTrue(csv.contains("E-6; 0.00013 ; 100.0000 nF\n"), csv);
		assertEquals("E-6", Fx.call(() -> table.tableToXLSX().getSheetAt(0).getRow(5).getCell(0).getStringCellValue()));
	}
}
