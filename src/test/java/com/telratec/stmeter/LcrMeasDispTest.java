/*
 * Drives the LCR meter page, its measurement control and display panes, and the correction window
 * through the afterburner Injector, against an instrument process that StandIn starts on a serial
 * link. Setup opens port handler 0 on that link and clears the injector. It then shows the meter
 * page in its own stage, takes the control and display views from the injector, and expands the
 * control pane until the meter's settings are read. Tests touch controls only through Fx.run and
 * Fx.call, send raw commands through the port, and read answers with ask. The port, the views and
 * the meter's settings carry over from test to test, so a test that collapses the pane calls
 * expand again before it ends.
 */
package com.telratec.stmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.correction.CorrectionView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDispControl.MeasDispControlView;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the LCR measurement display and the correction window against the lcr stand-in.
 */
public class LcrMeasDispTest {

	/**
	 * The instrument process behind the serial link; it is stopped in stop only after the port is
	 * closed.
	 */
	static StandIn standIn;
	/**
	 * One handler shared by setup, every test and ask; opened once in start and closed once in
	 * stop.
	 */
	static SerialPortHandler port = SerialPortHandler.getInstance(0);
	/**
	 * page is the shown LCR meter view; control and display are taken from the injector after it,
	 * and tests find their controls by fx:id.
	 */
	static Parent page, control, display;

	@BeforeAll
	static void start() throws Exception {
		// The constructor waits up to 100 × 50 ms for the link to appear and throws if it does
		// not.
		standIn = new StandIn("lcr", "issue4-measdisp", "ST2830");
		// Setup stops here if the port cannot open, before any view tries to read from the meter.
		assertTrue(port.openSerialPort(standIn.link));
		// Drops instances the injector already holds, so the views built below are new for this
		// class.
		Injector.forgetAll();
		// show creates a Stage, so it runs on the FX thread inside Fx.call together with building
		// the view.
		page = Fx.call(() -> show(Injector.instantiateModelOrService(LCRMeterView.class).getView()));
		control = Fx.call(() -> Injector.instantiateModelOrService(MeasDispControlView.class).getView());
		display = Fx.call(() -> Injector.instantiateModelOrService(MeasDispView.class).getView());
		// Leaves every test starting with the pane expanded and the settings loaded.
		expand();
	}

	// Expands the measurement pane and waits until the meter's settings are read.
	static void expand() throws Exception {
		Fx.run(() -> ((TitledPane) control).setExpanded(true));
		// Readiness is taken as the graphics stack pane holding exactly one child; poll retries
		// for about 15 s before it fails.
		poll(() -> Fx.call(() -> ((StackPane) node(page, "stackPaneGraphics")).getChildren().size() == 1));
	}

	@AfterAll
	static void stop() throws Exception {
		// Iterates over a copy, because hiding a window removes it from Window.getWindows while
		// the loop walks it.
		Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
		Fx.run(Injector::forgetAll);
		port.closeSerialPort();
		standIn.close();
	}

	static Parent show(Parent root) {
		Stage stage = new Stage();
		stage.setScene(new Scene(root, 900, 600));
		stage.show();
		return root;
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(Parent root, String id) {
		// lookup matches the root itself or any descendant and returns null when no node has the
		// id; the unchecked cast means a wrong type only fails at the caller.
		return (T) root.lookup("#" + id);
	}

	static String shown() throws Exception {
		// Joins both names, both values and the first unit, with a single space only before the
		// second name. Any other spacing comes from the label texts, which the tests match as, for
		// example, "Ls 1.0000mH Q 3.x".
		return Fx.call(() -> ((Label) node(display, "lblName1")).getText() + ((Label) node(display, "lblValue1")).getText()
				+ ((Label) node(display, "lblUnit1")).getText() + " " + ((Label) node(display, "lblName2")).getText()
				+ ((Label) node(display, "lblValue2")).getText());
	}

	static void poll(Callable<Boolean> condition) throws Exception {
		// Tries up to 300 times, 50 ms apart, then evaluates once more in the assertion, so a
		// condition that turns true during the last sleep still passes.
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(50);
		assertTrue(condition.call());
	}

	static void setFrequency(String hz) throws Exception {
		Fx.run(() -> {
			TextField tf = node(display, "tfFrequency");
			tf.setText(hz);
			// Setting the text alone applies nothing; the fired ActionEvent runs the field's
			// onAction handler, the same as pressing Enter.
			tf.fireEvent(new ActionEvent());
		});
	}

	@Test
	void expandingThePaneReadsTheMetersSettings() throws Exception {
		// The pane is collapsed first, so that the expansion below reads settings the meter has
		// been given behind the display's back.
		Fx.run(() -> ((TitledPane) control).setExpanded(false));
		// The meter takes the lower-case function name, while the display's combo box is expected
		// to show it as "Ls-Q".
		for (String command : new String[] { "FUNC:IMP lsq", "FREQ 2500", "VOLT 0.5", "FUNC:IMP:RANG 100", "BIAS:VOLT 1.5", "APER FAST" })
			port.sendSerialPort(command);
		Fx.run(() -> ((TitledPane) control).setExpanded(true));
		String[] ids = { "cmbFunction", "tfFrequency", "tfLevel", "cmbRange", "tfBias", "cmbSpeed" };
		poll(() -> Fx.call(() -> {
			StringBuilder shown = new StringBuilder();
			for (String id : ids) {
				Node n = node(display, id);
				// Reads TextField text, ComboBox value, or otherwise ChoiceBox value. Each value
				// is followed by a space, which is why the expected string ends with one.
				shown.append(n instanceof TextField ? ((TextField) n).getText() : n instanceof ComboBox ? ((ComboBox<?>) n).getValue() : ((ChoiceBox<?>) n).getValue()).append(' ');
			}
			return shown.toString().equals("Ls-Q 2500 0.5 100 1.5 FAST ")
					&& ((StackPane) node(page, "stackPaneGraphics")).getChildren().size() == 1;
		}));
		// Once the read has finished, the display carries no effect.
		assertEquals(null, Fx.call(() -> display.getEffect()));
	}

	@Test
	void triggerShowsBothValuesWithUnitsForTheSettings() throws Exception {
		Fx.run(() -> ((ComboBox<String>) node(display, "cmbFunction")).setValue("Ls-Q"));
		setFrequency("1000");
		// shown is read right after without polling, so the trigger's update must be visible by
		// the time Fx.run returns.
		Fx.run(() -> ((Button) node(control, "btnTrigger")).fire());
		String at1k = shown();
		// Ls stays at 1.0000 mH, while Q rises tenfold from 3.x at 1 kHz to 30.x at 10 kHz; the
		// shown text is the failure message.
		assertTrue(at1k.matches("Ls 1\\.0000mH Q 3\\.\\d+"), at1k);
		setFrequency("10000");
		Fx.run(() -> ((Button) node(control, "btnTrigger")).fire());
		assertTrue(shown().matches("Ls 1\\.0000mH Q 30\\.\\d+"), shown());
	}

	@Test
	void frequencyAboveTheModelsMaximumIsRefused() throws Exception {
		// A valid value is set first, so the refused value has a known value to fall back to.
		setFrequency("2000");
		setFrequency("6000000"); // the selected ST2826 goes up to 5 MHz
		assertEquals("2000", Fx.call(() -> ((TextField) node(display, "tfFrequency")).getText()));
		// Closes every window except the page's own before the meter is queried.
		Fx.run(() -> Window.getWindows().stream().filter(w -> w != page.getScene().getWindow()).toList().forEach(w -> ((Stage) w).close()));
		// The meter still reports 2000, so the refused frequency was never sent.
		assertEquals("2000", ask("FREQ?"));
	}

	@Test
	void automaticTriggerUpdatesUntilThePaneCollapses() throws Exception {
		Fx.run(() -> ((ComboBox<String>) node(display, "cmbFunction")).setValue("Cp-D"));
		setFrequency("1000");
		// Automatic mode keeps triggering without the button; the poll waits for the first Cp-D
		// reading.
		Fx.run(() -> ((RadioButton) node(control, "rbtnAutomatic")).setSelected(true));
		poll(() -> shown().startsWith("Cp 100.00"));
		String before = shown();
		setFrequency("5000");
		// The display text changes after a new frequency, which shows that repeated triggers use
		// the current settings.
		poll(() -> !shown().equals(before));
		Fx.run(() -> ((TitledPane) control).setExpanded(false));
		// Collapsing the pane also switches the trigger back to manual.
		assertTrue(Fx.call(() -> ((RadioButton) node(control, "rbtnManual")).isSelected()));
		// The 500 ms lets an update already under way land before the reference text is taken.
		Thread.sleep(500);
		String stopped = shown();
		setFrequency("1000");
		// With the frequency changed and 1.5 s gone by, an unchanged display shows that no trigger
		// ran after the collapse.
		Thread.sleep(1500);
		assertEquals(stopped, shown());
		// Restores the expanded pane and loaded settings that later tests rely on.
		expand();
	}

	@Test
	void saveWritesAPngOfTheDisplay() throws Exception {
		File file = new File("/tmp/stmeterissue4/display.png");
		// The old file is removed, so a length above zero proves a new write.
		file.delete();
		file.getParentFile().mkdirs();
		Fx.run(() -> ((Button) node(control, "btnTrigger")).fire());
		// Posted with runLater and not waited on, so the test thread stays free to type into the
		// save dialog while it is open.
		javafx.application.Platform.runLater(() -> Injector.instantiateModelOrService(EventBus.class).post(new SaveEvent()));
		// The save dialog is the desktop's own window: xdotool finds it, focuses it and types the file name.
		String dialog = new String(new ProcessBuilder("timeout", "60", "xdotool", "search", "--sync", "--name", "Save Measurement Display").start().getInputStream().readAllBytes()).trim();
		// ctrl+a selects the name already in the field, so the typed path replaces it.
		new ProcessBuilder("xdotool", "windowfocus", "--sync", dialog, "key", "ctrl+a", "type", file.getPath()).start().waitFor();
		new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
		poll(() -> file.length() > 0);
		// The saved PNG is as wide, in pixels, as the display's layout width truncated to int.
		assertEquals(Fx.call(() -> (int) display.getLayoutBounds().getWidth()), ImageIO.read(file).getWidth());
	}

	// A stored-settings service like the main window's: keeps values, answers requests for known keys.
	static class Properties {
		/**
		 * Stored values by key; a repeated key overwrites its value.
		 */
		final Map<String, String> values = new HashMap<>();
		/**
		 * Must be set before the object is registered, because load posts its answers on it.
		 */
		EventBus bus;

		@Subscribe
		public void store(StorePropertiesEvent e) {
			values.put(e.key, e.value);
		}

		@Subscribe
		public void load(LoadPropertiesEvent e) {
			// Keys never stored get no answer, so the requesting view keeps its own defaults.
			if (values.containsKey(e.key))
				bus.post(new ReturnLoadedPropertiesEvent(e.requester, e.key, values.get(e.key)));
		}
	}

	@Test
	void correctionSendsItsCommandsAndIsRestoredAfterARestart() throws Exception {
		Properties properties = new Properties();
		port.sendSerialPort("FUNC:IMP cpd");
		port.sendSerialPort("FREQ 1000");
		port.sendSerialPort("APER SLOW"); // six digits show the fixture's 5 pF
		// Registers on the injector's bus and opens the correction window through the settings
		// menu item, the way a user would.
		Parent window = Fx.call(() -> {
			properties.bus = Injector.instantiateModelOrService(EventBus.class);
			// Registered before the menu fires, so every value the correction window stores lands
			// in values.
			properties.bus.register(properties);
			Injector.instantiateModelOrService(LCRMeterView.class).getSettingsMenuItem().fire();
			return Injector.instantiateModelOrService(CorrectionView.class).getView();
		});
		assertTrue(Fx.call(() -> window.getScene().getWindow().isShowing()));
		Fx.run(() -> {
			((ComboBox<String>) node(window, "cmbCableLength")).setValue("2M");
			((ChoiceBox<String>) node(window, "cmbChannelMode")).setValue("MULTI");
			((CheckBox) node(window, "chbOpenCorr")).fire();
		});
		// Only the first comma-separated field of the FETC? answer is compared.
		assertEquals("+1.00005E-07", ask("FETC?").split(",")[0]); // fixture's 5 pF still in the reading
		Fx.run(() -> ((Button) node(window, "btnStartOpenCorr")).fire());
		assertEquals("+1.00000E-07", ask("FETC?").split(",")[0]);
		// The combo value MULTI reaches the meter as MULT, and the checked open correction reads
		// back as ON.
		assertEquals("2M MULT ON", ask("CORR:LENG?") + " " + ask("CORR:MEST?") + " " + ask("CORR:OPEN:STAT?"));

		Fx.run(() -> ((Stage) window.getScene().getWindow()).close());
		// The meter's correction settings are reset, so values seen afterwards cannot come from
		// the meter.
		port.sendSerialPort("CORR:LENG 0M"); // a meter switched on anew
		port.sendSerialPort("CORR:MEST SING");
		// Built with new rather than through the injector, so no cached view is returned.
		Parent restarted = Fx.call(() -> new CorrectionView().getView()); // as built anew after a restart
		assertNotEquals(window, restarted);
		// The new view shows the values saved earlier, which can only come from the Properties
		// values.
		assertEquals("2M MULTI true", Fx.call(() -> ((ComboBox<String>) node(restarted, "cmbCableLength")).getValue() + " "
				+ ((ChoiceBox<String>) node(restarted, "cmbChannelMode")).getValue() + " " + ((CheckBox) node(restarted, "chbOpenCorr")).isSelected()));
		assertEquals("2M MULT", ask("CORR:LENG?") + " " + ask("CORR:MEST?")); // the restored values are sent
	}

	static String ask(String query) throws Exception {
		// Clearing old values first makes the poll wait for this query's answer, and the first
		// entry is returned.
		port.resetValues();
		port.sendSerialPort(query);
		poll(() -> !port.getValues().isEmpty());
		return port.getValues().get(0);
	}
}
