/*
 * Drives the milliohm page through its own controls and through the port opened on a StandIn link,
 * then checks what the display, the log table, the extra log window and the saved files show. All
 * five tests share one page, one stage and one port, and they run in the order of their Order
 * numbers. Each test first sends a FUNC command to the instrument and expands the pane it needs.
 * The last test closes the port and reopens it, so close() can still close it. Waits are polled
 * conditions that fail the test after about a minute.
 */
package com.telratec.stmeter.app.deviceTemplates.milliohm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.Fx;
import com.telratec.stmeter.StandIn;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableValue;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The milliohm page built through the injector as MainPresenter does, against the milliohm stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MilliohmTest {

	/**
	 * Created once in open() and closed last in close(). Its link is the port name that sp opens.
	 */
	static StandIn standIn;
	/**
	 * Handler for port index 0, shared by every test. Tests send FUNC commands to the instrument
	 * through it directly, without touching the page's controls.
	 */
	static SerialPortHandler sp = SerialPortHandler.getInstance(0);
	static Parent root;
	static Stage stage;

	@BeforeAll
	static void open() throws Exception {
		standIn = new StandIn("milliohm", "MilliohmTest", "ST2515");
		// A failed open stops the whole class here, since every test reads through this port.
		assertTrue(sp.openSerialPort(standIn.link));
		root = Fx.call(() -> Injector.instantiateModelOrService(MilliohmView.class).getView());
		Fx.run(() -> {
			stage = new Stage();
			stage.setScene(new Scene(root, 1000, 600));
			stage.show();
		});
	}

	@AfterAll
	static void close() throws Exception {
		// expand(-1) matches no pane index, so every pane is collapsed before the stage, the port
		// and the StandIn are closed.
		Fx.run(() -> expand(-1));
		Fx.run(() -> stage.close());
		sp.closeSerialPort();
		standIn.close();
	}

	@SuppressWarnings("unchecked")
	static <T> T node(Parent parent, String id) {
		// Looks up by CSS id, so id must not carry the leading #. The cast is unchecked, and a
		// missing id gives null, which only fails later at the caller.
		return (T) parent.lookup("#" + id);
	}

	static String text(String id) throws Exception {
		return Fx.call(() -> ((Label) node(root, id)).getText());
	}

	static void expand(int pane) {
		Accordion accordion = node(root, "accControlViews");
		// Expands only the pane whose index equals pane and collapses the rest, so -1 collapses
		// all. For example, expand(1) on panes 0, 1 and 2 leaves only pane 1 open.
		accordion.getPanes().forEach(p -> p.setExpanded(accordion.getPanes().indexOf(p) == pane));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 600 times with 100 ms pauses, about 60 s, and stops as soon as the condition
		// holds.
		for (int i = 0; i < 600 && !Fx.call(condition); i++)
			Thread.sleep(100);
		// Checked once more after the loop so that a timeout fails with an assertion instead of
		// returning silently.
		assertTrue(Fx.call(condition));
	}

	/** File > Save: the desktop's save dialog is found by its title, focused and given the file name by xdotool. */
	static void save(String title, File file) throws Exception {
		// Removing any old file first makes the final length check prove that this save wrote it,
		// since File.length returns 0 for a missing file.
		file.delete();
		// runLater returns at once, so this thread stays free to drive the dialog while the save
		// handler is still running.
		Platform.runLater(() -> Injector.instantiateModelOrService(EventBus.class).post(new SaveEvent()));
		// search --sync blocks until a window with this title exists, and timeout caps that wait
		// at 60 s. The printed window id is trimmed of its newline.
		String dialog = new String(new ProcessBuilder("timeout", "60", "xdotool", "search", "--sync", "--name", title).start().getInputStream().readAllBytes()).trim();
		// ctrl+a selects whatever name the dialog proposes, so typing the path replaces it.
		new ProcessBuilder("xdotool", "windowfocus", "--sync", dialog, "key", "ctrl+a", "type", file.getPath()).start().waitFor();
		new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
		// Returns only once the file has content, so callers can read it straight away.
		waitFor(() -> file.length() > 0);
	}

	/** Expands the measurement pane and waits until the settings are read (overlay gone). */
	static void openDisplay(String function) throws Exception {
		// The function is set on the instrument over the port before the pane opens, so the page
		// must read it back instead of keeping the previous test's state.
		sp.sendSerialPort("FUNC " + function);
		// Collapsing first makes the next expand a real change even if pane 0 was already open,
		// because setExpanded(true) on an open pane changes nothing.
		Fx.run(() -> expand(-1));
		Fx.run(() -> expand(0));
		waitFor(() -> ((StackPane) node(root, "stackPaneGraphics")).getChildren().size() == 1);
	}

	@Test
	@Order(1)
	void expandingTheDisplayReadsTheFunction() throws Exception {
		openDisplay("LPRT");
		// The instrument's LPRT appears in the combo box as LPR-T, and its two parts become the
		// labels R and T.
		waitFor(() -> "LPR-T".equals(((ComboBox<?>) node(root, "cmbFunction")).getValue()));
		assertEquals("R", text("lblFunc1"));
		assertEquals("T", text("lblFunc2"));
	}

	@Test
	@Order(2)
	void triggerShowsRInMilliohmAndTInDegrees() throws Exception {
		openDisplay("R");
		// The page is switched to R-T after the instrument was set to R, so the triggered reading
		// below includes a second value.
		Fx.run(() -> ((ComboBox<String>) node(root, "cmbFunction")).setValue("R-T"));
		Fx.run(() -> ((Button) node(root, "btnTrigger")).fire());
		waitFor(() -> !((Label) node(root, "lblValue2")).getText().isEmpty());
		assertEquals("m\u03a9", text("lblUnit1"));
		assertEquals("\u00b0C", text("lblUnit2"));
		double r = Double.parseDouble(text("lblValue1"));
		// lblValue1 holds a bare number in the unit shown by lblUnit1, so 12 to 13 here means 12
		// to 13 milliohm.
		assertTrue(r > 12 && r < 13, "R " + r);
		// The temperature is padded with a leading space, for example " 23.4" or " 23".
		assertTrue(text("lblValue2").matches(" 2\\d(\\.\\d)?"), text("lblValue2"));

		String first = text("lblValue1");
		Fx.run(() -> ((RadioButton) node(root, "rbtnAutomatic")).setSelected(true));
		// Automatic mode must bring a new reading by itself, so the wait ends once the first value
		// differs from the triggered one.
		waitFor(() -> !((Label) node(root, "lblValue1")).getText().equals(first));
		Fx.run(() -> ((RadioButton) node(root, "rbtnManual")).setSelected(true));

		File png = new File("/tmp/stmeter-MilliohmTest-display.png");
		save("Save Measurement Display", png);
		// The saved image's width must match the displayed graphic's layout width, give or take 1
		// pixel (the delta argument).
		assertEquals(Fx.call(() -> ((StackPane) node(root, "stackPaneGraphics")).getChildren().get(0).getLayoutBounds().getWidth()),
				ImageIO.read(png).getWidth(), 1);
	}

	@Test
	@Order(3)
	void loggingWritesRowsExportsAndClears() throws Exception {
		sp.sendSerialPort("FUNC RT");
		// Expanding pane 1 collapses the display pane, so only the log is open while rows are
		// collected.
		Fx.run(() -> expand(1));
		// The table reference is taken once and read later inside Fx calls, because its items keep
		// changing as rows arrive.
		TableView<LogTableValue> table = node(root, "tableView");
		Fx.run(() -> ((Button) node(root, "btnStart")).fire());
		waitFor(() -> table.getItems().size() >= 3);
		Fx.run(() -> ((Button) node(root, "btnStop")).fire());

		LogTableValue row = Fx.call(() -> table.getItems().get(1));
		// Modus is the column under Time [s] in the CSV header checked below, so row 1 must be at
		// 0.5 s or later.
		assertTrue(Double.parseDouble(row.getModus()) >= 0.5, row.getModus());
		// In the table each value keeps its unit, for example 12.3456 mΩ with exactly four
		// decimals. Test 4 shows the plain number when unit headers are on.
		assertTrue(row.getValue1().matches("12\\.\\d{4} m\u03a9"), row.getValue1());
		assertTrue(row.getValue2().matches("2\\d(\\.\\d)? \u00b0C"), row.getValue2());
		// Besides the main stage, a showing window with its own lblValue1 must exist after
		// logging. get() fails the test if there is none.
		Parent popUp = Fx.call(() -> Window.getWindows().stream().filter(w -> w != stage && w.isShowing())
				.map(w -> w.getScene().getRoot()).filter(p -> p.lookup("#lblValue1") != null).findFirst().get());
		assertTrue(Fx.call(() -> ((Label) node(popUp, "lblValue1")).getText()).trim().startsWith("12."));

		File csv = new File("/tmp/stmeter-MilliohmTest-log.csv"), xlsx = new File("/tmp/stmeter-MilliohmTest-log.xlsx");
		// Both saves use the same dialog title and differ only in the file extension.
		save("Save Table", csv);
		save("Save Table", xlsx);
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		assertEquals("Function: R-T", lines.get(0));
		assertEquals("Time [s];R;T", lines.get(2));
		assertEquals(row.getModus() + ";" + row.getValue1() + ";" + row.getValue2(), lines.get(4));
		try (XSSFWorkbook book = new XSSFWorkbook(xlsx)) {
			// The workbook follows the CSV layout: row 2 is the header with T in column 2, and row
			// 4 repeats table row 1.
			assertEquals("T", book.getSheetAt(0).getRow(2).getCell(2).getStringCellValue());
			assertEquals(row.getValue1(), book.getSheetAt(0).getRow(4).getCell(1).getStringCellValue());
		}

		// Fired without waiting, leaving this thread free to answer the confirmation dialog.
		Platform.runLater(() -> ((Button) node(root, "btnClear")).fire());
		waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
		// toList copies the dialogs before any button is fired, since answering one may close its
		// window and change the live window list being streamed.
		Fx.run(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(p -> p instanceof DialogPane)
				.toList().forEach(p -> ((Button) ((DialogPane) p).lookupButton(ButtonType.YES)).fire()));
		waitFor(() -> table.getItems().isEmpty());
	}

	@Test
	@Order(4)
	void unitsInHeadersLeaveThePlainValueInTheCells() throws Exception {
		sp.sendSerialPort("FUNC R");
		Fx.run(() -> expand(1));
		TableView<LogTableValue> table = node(root, "tableView");
		Fx.run(() -> ((CheckBox) node(root, "chbUnitHeaders")).setSelected(true));
		Fx.run(() -> ((Button) node(root, "btnStart")).fire());
		waitFor(() -> table.getItems().size() >= 1);
		Fx.run(() -> ((Button) node(root, "btnStop")).fire());
		// With unit headers on, the unit moves into the column title, as in R [Ω]. Column 2 stays
		// untitled for the single-value R function.
		assertEquals("R [\u03a9]", Fx.call(() -> table.getColumns().get(1).getText()));
		assertEquals("", Fx.call(() -> table.getColumns().get(2).getText()));
		double r = Double.parseDouble(Fx.call(() -> table.getItems().get(0).getValue1()));
		// The cell now holds the plain number in ohms, so the 12 to 13 mΩ seen earlier becomes
		// 0.012 to 0.013.
		assertTrue(r > 0.012 && r < 0.013, "R " + r);
	}

	@Test
	@Order(5)
	void aClosedPortReadsNothing() throws Exception {
		// Set to R-T first, so a later switch to T on the instrument would show if it were read.
		openDisplay("RT");
		waitFor(() -> "R-T".equals(((ComboBox<?>) node(root, "cmbFunction")).getValue()));
		sp.sendSerialPort("FUNC T");
		// The port is closed right after T is sent, so the page has no way to learn of the change.
		sp.closeSerialPort();
		try {
			// no "reading" overlay over the display, nothing waited for
			assertEquals(1, Fx.call(() -> {
				expand(-1);
				expand(0);
				return ((StackPane) node(root, "stackPaneGraphics")).getChildren().size();
			}));
			// R-T remaining shows that the T sent before closing was never read back.
			assertEquals("R-T", Fx.call(() -> ((ComboBox<?>) node(root, "cmbFunction")).getValue()));
		} finally {
			// Reopened even when an assertion fails, so close() still finds the port open.
			assertTrue(sp.openSerialPort(standIn.link));
		}
	}
}
