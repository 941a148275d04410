/*
 * Exercises login, user management and locking against a UserDB whose file is deleted before the
 * first test. The database therefore starts with only what UserDB creates by itself, which
 * includes the admin user. One manager view and one dialog view are built once and shared by all
 * tests. Since test order is not fixed, each test adds users under its own names and checks
 * membership instead of whole lists. Buttons are fired through press, which does not wait, and
 * alerts are answered by alert, which polls for them. login opens a separate UserDB connection to
 * check what was actually stored.
 */
package com.telratec.stmeter.app.userLogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.airhacks.afterburner.views.FXMLView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.Fx;
import com.telratec.stmeter.app.main.MainView;
import com.telratec.stmeter.app.userLogin.lock.LockDialogView;
import com.telratec.stmeter.app.userLogin.login.LoginDialogView;
import com.telratec.stmeter.app.userLogin.manager.UserManagerView;
import com.telratec.stmeter.app.userLogin.manager.userDialog.UserDialogView;
import com.telratec.stmeter.events.ChangeUserEvent;
import com.telratec.stmeter.utils.UserDB;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Login, user manager and user dialog built through the injector, on a fresh config/users.db. */
class UserLoginTest {

	static UserManagerView manager;
	static UserDialogView dialog;

	@BeforeAll
	static void freshDatabase() throws Exception {
		Files.deleteIfExists(Path.of(UserDB.DB_FILE));
		manager = Fx.call(() -> Injector.instantiateModelOrService(UserManagerView.class));
		dialog = Fx.call(() -> Injector.instantiateModelOrService(UserDialogView.class));
		// The manager window is opened once here and stays open for every test.
		Fx.run(() -> manager.openInWindow(false));
	}

	@AfterAll
	static void closeWindows() throws Exception {
		Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
		Fx.run(Injector::forgetAll);
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(FXMLView view, String id) throws Exception {
		// Looks up by CSS id inside the view's root. The cast is unchecked, and a missing id gives
		// null.
		return Fx.call(() -> (T) view.getView().lookup("#" + id));
	}

	/** Fires without waiting: the handler may block in an alert. */
	static void press(FXMLView view, String id) throws Exception {
		Button button = node(view, id);
		// runLater returns at once, so the caller stays free to answer an alert that the handler
		// opens.
		Platform.runLater(button::fire);
	}

	/** Waits for an alert, closes it and returns its header. */
	static String alert() throws Exception {
		// Up to 300 tries with 100 ms pauses, about 30 s.
		for (int i = 0; i < 300; i++) {
			String header = Fx.call(() -> {
				for (Window window : Window.getWindows())
					if (window.getScene().getRoot() instanceof DialogPane pane) {
						((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
						return pane.getHeaderText();
					}
				return null;
			});
			if (header != null)
				return header;
			Thread.sleep(100);
		}
		throw new AssertionError("no alert shown");
	}

	static void fillDialog(String name, String pw, String rep, boolean admin) throws Exception {
		TextField txtName = node(dialog, "txtName");
		// PasswordField extends TextField, so the password fields can be typed as TextField here.
		TextField pwPassword = node(dialog, "pwPassword");
		TextField pwPasswordRep = node(dialog, "pwPasswordRep");
		CheckBox chbAdmin = node(dialog, "chbAdmin");
		// All four fields are set in one call before Save is pressed, so the handler sees them
		// together.
		Fx.run(() -> {
			txtName.setText(name);
			pwPassword.setText(pw);
			pwPasswordRep.setText(rep);
			chbAdmin.setSelected(admin);
		});
		// Save is not awaited, so callers follow with Fx.sync or alert.
		press(dialog, "btnSave");
	}

	static void newUser(String name, String pw, boolean admin) throws Exception {
		// btnNewUser opens the shared dialog, which fillDialog then fills and saves.
		press(manager, "btnNewUser");
		fillDialog(name, pw, pw, admin);
		Fx.sync();
	}

	static void select(String id, String user) throws Exception {
		ListView<String> users = node(manager, "lstUsers");
		// The list holds user names, so select matches the name string, and press then acts on
		// that selection.
		Fx.run(() -> users.getSelectionModel().select(user));
		press(manager, id);
	}

	static List<String> users() throws Exception {
		ListView<String> users = node(manager, "lstUsers");
		// Copied, so later changes to the list do not show in the returned value.
		return Fx.call(() -> new ArrayList<>(users.getItems()));
	}

	static boolean login(String user, String pw) {
		// A new UserDB for each check reads what was stored, apart from the views. The finally
		// block closes the connection even if login throws.
		UserDB db = new UserDB();
		try {
			return db.login(user, pw);
		} finally {
			db.closeConnection();
		}
	}

	@Test
	void loginAsAdminAfterAWrongPassword() throws Exception {
		List<ChangeUserEvent> events = new ArrayList<>();
		// An anonymous subscriber collects the ChangeUserEvent posts on the injected EventBus.
		Object listener = new Object() {
			@Subscribe
			public void user(ChangeUserEvent event) {
				events.add(event);
			}
		};
		Fx.call(() -> Injector.instantiateModelOrService(EventBus.class)).register(listener);
		LoginDialogView view = Fx.call(() -> Injector.instantiateModelOrService(LoginDialogView.class));
		StackPane root = Fx.call(() -> (StackPane) view.getView());
		TextField txtUser = node(view, "txtUser");
		TextField txtPW = node(view, "txtPW");
		Fx.run(() -> {
			view.openInWindow(true);
			txtUser.setText("admin");
			txtPW.setText("wrong");
		});
		press(view, "btnLogin");
		Fx.sync();
		// A wrong password puts the failure label into the view.
		assertNotNull(node(view, "lblLoginFailed"));
		press(view, "btnOk");
		Fx.sync();
		// After OK the root StackPane is back to a single child.
		assertEquals(1, Fx.call(() -> root.getChildren().size()));
		Fx.run(() -> {
			txtUser.setText("admin");
			// The default admin password logs in and posts a ChangeUserEvent naming admin as an
			// administrator.
			txtPW.setText(UserDB.DEFAULT_ADMIN_PW);
		});
		press(view, "btnLogin");
		Fx.sync();
		assertNotNull(node(view, "lblLoginSuccessfull"));
		assertEquals("admin", events.get(0).user);
		assertTrue(events.get(0).isAdmin);
		press(view, "btnOk");
		Fx.sync();
		// OK after a successful login closes the login window.
		assertFalse(Fx.call(() -> view.getStage().isShowing()));
		assertEquals(1, Fx.call(() -> root.getChildren().size()));
	}

	@Test
	void addEditAndDeleteUsers() throws Exception {
		// anna.m is created as an admin and bert as a plain user, both with p1.
		newUser("anna.m", "p1", true);
		newUser("bert", "p1", false);
		assertTrue(users().containsAll(List.of("admin", "anna.m", "bert")));
		select("btnEditUser", "anna.m");
		fillDialog("anna.m", "p2", "p2", true);
		Fx.sync();
		// Logging in with p2 through the database shows the edit was stored, not just displayed.
		assertTrue(login("anna.m", "p2"));
		select("btnDeleteUser", "bert");
		Fx.sync();
		assertFalse(users().contains("bert"));
	}

	@Test
	void refusedInput() throws Exception {
		select("btnDeleteUser", "admin");
		assertEquals("Administrator can not be deleted.", alert());
		press(manager, "btnNewUser");
		fillDialog("carla", "p1", "p2", false);
		assertEquals("Password repetition does not match.", alert());
		// The dialog stays open after each refusal, so this fillDialog reuses it without pressing
		// New user again.
		fillDialog("admin", "p1", "p1", false);
		assertEquals("User already exists.", alert());
		// The dialog is hidden without a successful save, so carla is never added.
		Fx.run(() -> dialog.getStage().hide());
		assertTrue(users().contains("admin"));
		assertFalse(users().contains("carla"));
	}

	@Test
	void savingAnUnchangedEditKeepsThePasswordAndNewUserLeavesEditMode() throws Exception {
		newUser("dora", "secret", false);
		select("btnEditUser", "dora");
		// Saving with untouched password fields must keep the stored password, secret.
		press(dialog, "btnSave");
		Fx.sync();
		assertTrue(login("dora", "secret"));
		select("btnEditUser", "dora");
		Fx.sync();
		// Hidden while still editing dora, so the following New user must create emil rather than
		// overwrite dora.
		Fx.run(() -> dialog.getStage().hide());
		newUser("emil", "x", false);
		assertTrue(users().containsAll(List.of("dora", "emil")));
	}

	@Test
	void lockAndUnlockThroughTheUserMenu() throws Exception {
		MainView main = Fx.call(() -> Injector.instantiateModelOrService(MainView.class));
		MenuBar menuBar = Fx.call(() -> (MenuBar) main.getView().lookup("#menuBar"));
		// Building MainView raises the licence prompt, which alert answers with its first button.
		assertEquals("Needs activation", alert());
		Menu menuUser = menuBar.getMenus().stream().filter(m -> m.getId().equals("menuUser")).findFirst().orElseThrow();
		MenuItem miLock = menuUser.getItems().stream().filter(m -> m.getId().equals("miLock")).findFirst().orElseThrow();
		LockDialogView lock = Fx.call(() -> Injector.instantiateModelOrService(LockDialogView.class));
		// The first pass locks and the second unlocks, both through the same item, miLock.
		for (boolean locked : new boolean[] {true, false}) {
			Fx.run(miLock::fire);
			assertEquals(locked ? "Lock the application?" : "Unlock the application?",
					((Label) node(lock, "lblMessage")).getText());
			press(lock, "btnYes");
			Fx.sync();
			assertFalse(Fx.call(() -> lock.getStage().isShowing()));
			// The injected AtomicBoolean carries the locked state.
			assertEquals(locked, Fx.call(() -> Injector.instantiateModelOrService(AtomicBoolean.class).get()));
			for (Menu menu : menuBar.getMenus())
				// the Device menu stays closed without a licence
				assertEquals(locked ? menu != menuUser : menu.getId().equals("menuDevice"), menu.isDisable(), menu.getId());
			// The first User item is disabled only while locked, and miLock stays enabled so
			// unlocking remains possible.
			assertEquals(locked, menuUser.getItems().get(0).isDisable());
			assertFalse(miLock.isDisable());
		}
	}
}
