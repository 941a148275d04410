/*
 * Builds the main window through the injector in each test, dismisses the licence prompt it
 * raises, and then checks four things: what stays locked, the language switch, property storage
 * across a full injector reset, and the events posted when a device connects. The test instance
 * subscribes itself to the EventBus through receive, which collects every event posted after
 * registration into received, in arrival order. tearDown hides all windows, closes port 0 and
 * calls Injector.forgetAll, so each test starts from freshly injected instances.
 */
package com.telratec.stmeter.app.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.Fx;
import com.telratec.stmeter.StandIn;
import com.telratec.stmeter.app.licence.LicenceView;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.SetFirmwareEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The main window as MainApp builds it; the licence check stays in force, so every start shows its prompt.
 */
class MainWindowTest {

	/**
	 * Each test gets its own list, because JUnit creates a new instance for every test method. The
	 * list fills only after register(this).
	 */
	private final List<Object> received = new ArrayList<>();

	@AfterEach
	void tearDown() throws Exception {
		// Copied before hiding, because hiding a window removes it from the live Window.getWindows
		// list.
		Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
		SerialPortHandler.getInstance(0).closeSerialPort();
		Fx.run(Injector::forgetAll);
	}

	/** Opens the main window and leaves the licence prompt through "To activation". */
	private MainPresenter openMainWindow() throws Exception {
		// Set before the view is built so its texts come out in English and match strings such as
		// Needs activation below.
		Locale.setDefault(Locale.ENGLISH);
		MainView view = Fx.call(() -> Injector.instantiateModelOrService(MainView.class));
		Fx.run(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(view.getView()));
			stage.show();
		});
		DialogPane prompt = null;
		// Polls up to 200 times with 50 ms pauses, about 10 s, for the first window whose root is
		// a DialogPane.
		for (int i = 0; i < 200 && prompt == null; i++) {
			prompt = Fx.call(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
					.filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).findFirst().orElse(null));
			Thread.sleep(50);
		}
		// Copied into an effectively final local so the lambda below can use it.
		DialogPane dialog = prompt;
		assertEquals("Needs activation", dialog.getHeaderText());
		// Falls back to ButtonType.OK when no button is labelled To activation.
		Fx.run(() -> ((Button) dialog.lookupButton(dialog.getButtonTypes().stream()
				.filter(b -> b.getText().equals("To activation")).findFirst().orElse(ButtonType.OK))).fire());
		return (MainPresenter) view.getPresenter();
	}

	/**
	 * Guava passes every event posted on the bus to a subscriber whose parameter is Object,
	 * whatever the event's type.
	 */
	@Subscribe
	public void receive(Object event) {
		received.add(event);
	}

	@Test
	void startsLockedBehindTheLicenceAndSwitchesLanguage() throws Exception {
		MainPresenter main = openMainWindow();
		Parent licence = Fx.call(() -> Injector.instantiateModelOrService(LicenceView.class).getView());
		// After To activation the licence view is showing in its own window.
		assertTrue(Fx.call(() -> licence.getScene().getWindow().isShowing()));
		assertTrue(main.menuDevice.isDisable());
		assertTrue(main.deviceArea.getChildren().isEmpty());

		// A key alone is refused first, for the missing customer name.
		String failed = Fx.call(() -> {
			((TextField) licence.lookup("#txtKey")).setText("0123456789abcdef");
			((Button) licence.lookup("#btnActivate")).fire();
			return message(licence);
		});
		assertEquals("Customer name is empty!", failed);
		// The message overlay's button is fired, then activation is retried with a customer name,
		// which now fails with a different message.
		failed = Fx.call(() -> {
			((Button) ((StackPane) licence).getChildren().get(1).lookup(".button")).fire();
			((TextField) licence.lookup("#txtCustomer")).setText("ACME");
			((Button) licence.lookup("#btnActivate")).fire();
			return message(licence);
		});
		assertEquals("Activation failed!", failed);
		// A failed activation leaves the Device menu disabled.
		assertTrue(main.menuDevice.isDisable());

		// Each language item relabels the menus at once, from Datei back to File.
		Fx.run(() -> main.miGerman.fire());
		assertEquals("Datei", main.menuFile.getText());
		Fx.run(() -> main.miEnglish.fire());
		assertEquals("File", main.menuFile.getText());
	}

	private static String message(Parent licence) {
		// Child 1 of the licence StackPane is the overlay carrying the message, and its first
		// .label node holds the text.
		Node overlay = ((StackPane) licence).getChildren().get(1);
		return ((Label) overlay.lookup(".label")).getText();
	}

	@Test
	void storedPropertyComesBackAfterARestart() throws Exception {
		openMainWindow();
		EventBus bus = Injector.instantiateModelOrService(EventBus.class);
		// The value is stored, then every injected instance is dropped to act as a restart.
		Fx.run(() -> bus.post(new StorePropertiesEvent("testKey", "stored value")));
		Fx.run(Injector::forgetAll);

		openMainWindow();
		EventBus newBus = Injector.instantiateModelOrService(EventBus.class);
		newBus.register(this);
		// new String gives an object distinct from any literal, so assertSame below proves that
		// the very requester object came back.
		String requester = new String("requester");
		Fx.run(() -> newBus.post(new LoadPropertiesEvent("testKey", requester)));
		Fx.run(() -> newBus.post(new LoadPropertiesEvent("missingKey", requester)));
		// reduce keeps the last matching event.
		ReturnLoadedPropertiesEvent answer = received.stream().filter(e -> e instanceof ReturnLoadedPropertiesEvent)
				.map(e -> (ReturnLoadedPropertiesEvent) e).reduce((a, b) -> b).orElseThrow();
		assertSame(requester, answer.requester);
		assertEquals("stored value", answer.value);
		// Two requests bring only one answer, because missingKey was never stored and gets no
		// ReturnLoadedPropertiesEvent.
		assertEquals(1, received.stream().filter(e -> e instanceof ReturnLoadedPropertiesEvent).count());
	}

	@Test
	void connectingPostsTheEventsWithTheModel() throws Exception {
		MainPresenter main = openMainWindow();
		Injector.instantiateModelOrService(EventBus.class).register(this);
		try (StandIn lcr = new StandIn("lcr", "main-window", "ST2829C")) {
			main.connect(0, lcr.link);
			// Waits up to 200 times 50 ms, about 10 s, for a SetFirmwareEvent.
			for (int i = 0; i < 200 && received.stream().noneMatch(e -> e instanceof SetFirmwareEvent); i++)
				Thread.sleep(50);
			// Order matters: the connection event comes first and the firmware event second,
			// carrying the model given to the StandIn.
			assertTrue(received.get(0) instanceof ConnectedToSerialPortEvent);
			SetFirmwareEvent firmware = (SetFirmwareEvent) received.get(1);
			assertEquals("ST2829C", firmware.getDevice());
			// The connection label shows the port link followed by the model in parentheses.
			assertTrue(main.lblConnection.getText().contains(lcr.link + " (ST2829C)"));
		}
	}
}
