package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.airhacks.afterburner.views.FXMLView;
import com.telratec.stmeter.Fx;
import com.telratec.stmeter.StandIn;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Puts LCR panes side by side in a window, built through the injector, with the meter's port open on
 * an lcr stand-in.
 */
public class LcrPanes {

	public static StandIn standIn;

	public static Parent show(String name, Class<?>... views) throws Exception {
		standIn = new StandIn("lcr", name, "ST2830");
		assertTrue(SerialPortHandler.getInstance(0).openSerialPort(standIn.link));
		return Fx.call(() -> {
			HBox box = new HBox();
			for (Class<?> view : views)
				box.getChildren().add(((FXMLView) Injector.instantiateModelOrService(view)).getView());
			Stage stage = new Stage();
			stage.setScene(new Scene(box));
			stage.show();
			return box;
		});
	}

	public static <P> P presenter(Class<?> view) {
		return (P) ((FXMLView) Injector.instantiateModelOrService(view)).getPresenter();
	}

	public static void close() throws Exception {
		SerialPortHandler.getInstance(0).closeSerialPort();
		standIn.close();
	}

	/** Fires the button, which asks for confirmation, and answers Yes. */
	public static void fireAndConfirm(Parent root, String button) throws Exception {
		Platform.runLater(() -> ((Button) root.lookup(button)).fire());
		waitUntil(() -> dialog() != null);
		Fx.run(() -> ((Button) dialog().lookupButton(ButtonType.YES)).fire());
	}

	private static DialogPane dialog() {
		return Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance)
				.map(DialogPane.class::cast).filter(p -> p.lookupButton(ButtonType.YES) != null).findFirst().orElse(null);
	}

	/** Runs save on the FX thread, then gives the desktop's save dialog (the new window) the path by xdotool. */
	public static void saveAs(Runnable save, String path) throws Exception {
		List<String> before = windows();
		String dialog = null;
		Platform.runLater(save);
		for (int i = 0; i < 600 && dialog == null; i++, Thread.sleep(100))
			dialog = windows().stream().filter(w -> !before.contains(w)).findFirst().orElse(null);
		new ProcessBuilder("xdotool", "windowfocus", "--sync", dialog, "key", "ctrl+a", "type", path).start().waitFor();
		new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
	}

	private static List<String> windows() throws Exception {
		return new String(new ProcessBuilder("xdotool", "search", "--onlyvisible", "--class", "java").start().getInputStream().readAllBytes()).lines().toList();
	}

	/** Polls (up to 30 s) until the condition, read on the FX thread, holds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !Fx.call(condition); i++)
			Thread.sleep(100);
	}
}
