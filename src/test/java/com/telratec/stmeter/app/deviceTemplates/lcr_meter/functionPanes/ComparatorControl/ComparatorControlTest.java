/*
 * Tests the LCR comparator pane together with the pass-and-fail bin table, both shown through
 * LcrPanes against an instrument process. Bin limits are written as committed cell edits, and
 * measure fires Trigger and returns the bin label. Both tests share one presenter and one table,
 * so limits set in one test stay for the other.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ComparatorControl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telratec.stmeter.Fx;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LcrPanes;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.BinEntry;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.PassAndFailTableView;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ComparatorControlTest {

	static Parent root;
	static ComparatorControlPresenter presenter;

	@BeforeAll
	static void setUp() throws Exception {
		root = LcrPanes.show("issue6-comparator", ComparatorControlView.class, PassAndFailTableView.class);
		presenter = LcrPanes.presenter(ComparatorControlView.class);
	}

	@AfterAll
	static void tearDown() throws Exception {
		LcrPanes.close();
	}

	/** Types a limit into the bin table as a committed cell edit (column 1 low, 2 high). */
	@SuppressWarnings("unchecked")
	static void edit(int row, int col, String text) throws Exception {
		// Calls the column's onEditCommit handler directly with a CellEditEvent, the same path a
		// committed edit takes, without opening a cell editor.
		Fx.run(() -> {
			TableColumn<BinEntry, String> column = (TableColumn<BinEntry, String>) presenter.tblBins.getColumns().get(col);
			column.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(presenter.tblBins,
					new TablePosition<>(presenter.tblBins, row, column), TableColumn.editCommitEvent(), text));
		});
	}

	static String measure() throws Exception {
		Fx.run(() -> presenter.btnTrigger.fire());
		// Waits until the label shows some text other than "BIN -".
		LcrPanes.waitUntil(() -> !((Label) root.lookup("#lblBin")).getText().equals("BIN -"));
		return Fx.call(() -> ((Label) root.lookup("#lblBin")).getText());
	}

	static String count(int row) throws Exception {
		return Fx.call(() -> presenter.passAndFailPresenter.getTableValues().get(row).getCount());
	}

	@Test
	void sortsPartsIntoBinsAndOut() throws Exception {
		// The stand-in's part is 100 nF: inside bin 2.
		edit(0, 1, "80e-9");
		edit(0, 2, "95e-9");
		edit(1, 1, "95e-9");
		edit(1, 2, "105e-9");
		edit(2, 1, "105e-9");
		// Written with a comma; the table keeps it as "1.2e-7", as the assertion below checks.
		edit(2, 2, "1,2e-7");
		Fx.run(() -> presenter.btnStart.fire());
		assertEquals("1.2e-7", Fx.call(() -> presenter.passAndFailPresenter.getTableValues().get(2).getHighLimit()));
		assertEquals("BIN 2", measure());
		assertTrue(Fx.call(() -> root.lookup("#hbPass").getStyle()).contains("green"));
		assertEquals("BIN 2", measure());
		// Two measurements, both counted in row 1; row 0 stays at zero.
		assertEquals("2", count(1));
		assertEquals("0", count(0));

		// Bin 2 moved away from the part: it is outside every bin.
		Fx.run(() -> presenter.btnStop.fire());
		// Limits are changed while the comparator is stopped; bin 2 becomes 110–115 nF, which the
		// part misses.
		edit(1, 1, "110e-9");
		edit(1, 2, "115e-9");
		Fx.run(() -> presenter.btnStart.fire());
		assertEquals("BIN OUT", measure());
		assertTrue(Fx.call(() -> root.lookup("#hbFail").getStyle()).contains("red"));
		// Row 9 counts parts outside every bin, and row 1 is back at zero.
		assertEquals("1", count(9));
		assertEquals("0", count(1));
		// In the CSV, the OUT line has empty limits and a count of 1.
		assertTrue(presenter.binsToCSV().contains("OUT;;;1"));
	}

	@Test
	void refusesLimitThatIsNoNumber() throws Exception {
		edit(4, 1, "1e-9");
		// A text that is no number is refused, and the earlier 1e-9 stays.
		edit(4, 1, "ten nF");
		assertEquals("1e-9", Fx.call(() -> presenter.tblBins.getItems().get(4).getLowLimit()));
	}
}
