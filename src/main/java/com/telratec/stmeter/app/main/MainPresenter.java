/*
 * Runs the main window: it loads the settings file, picks the device template, opens the serial
 * ports and keeps the menus in step with the licence, lock and user state. Settings are read once
 * into a Properties object and then served and changed only through LoadPropertiesEvent and
 * StorePropertiesEvent, and each change rewrites the file. The device menu calls selectDevice,
 * which picks a view by the spec's type and puts its root into deviceArea, but only once the
 * licence key matches. The connection menus are rebuilt from the system's port list each time they
 * open. connect opens a port on a worker thread, asks the instrument for its model and hands the
 * result back to the FX thread, which updates the status label and posts the connection events.
 */
package com.telratec.stmeter.app.main;

import com.airhacks.afterburner.injection.Injector;
import com.fazecast.jSerialComm.SerialPort;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.about.AboutView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.HipotTesterView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.MilliohmView;
import com.telratec.stmeter.app.error.noLicence.NoLicence;
import com.telratec.stmeter.app.help.Help;
import com.telratec.stmeter.app.licence.LicenceView;
import com.telratec.stmeter.app.misc.BaseView;
import com.telratec.stmeter.app.userLogin.lock.LockDialogView;
import com.telratec.stmeter.app.userLogin.login.LoginDialogView;
import com.telratec.stmeter.app.userLogin.manager.UserManagerView;
import com.telratec.stmeter.devices.deviceSpecs.DeviceSpec;
import com.telratec.stmeter.devices.deviceSpecs.DeviceSpecs;
import com.telratec.stmeter.devices.deviceSpecs.hipot.DeviceSpecHipot;
import com.telratec.stmeter.devices.deviceSpecs.lcr.DeviceSpecLCR;
import com.telratec.stmeter.events.ActivationSuccessfullEvent;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.ChangeUserEvent;
import com.telratec.stmeter.events.ConnectedToBothDevicesEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.events.SetFirmwareEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.LicenceUitls;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

/**
 * Main window: keeps the settings file, connects the serial ports, chooses the device template and holds the menus.
 */
public class MainPresenter implements Initializable {

	/**
	 * This is a relative path, so the settings live under the working directory; loadProperties
	 * creates the folder and an empty file when they are missing.
	 */
	static final String CONFIG_FILE = "config/config.properties";
	/**
	 * This is the base name for bundle(), which resolves it against the JVM default locale on
	 * every call.
	 */
	static final String BUNDLE = "com.telratec.stmeter.app.main.MainView";

	/** Name of the chosen device, one of DeviceSpecs.getAllDevicesList(); read from worker threads too. */
	private static volatile String selectedDeviceName = "ST2826";

	@FXML
	MenuBar menuBar;
	@FXML
	Menu menuFile, menuConnection, menuInstrument, menuSource, menuDevice, menuSettings, menuLanguage, menuUser, menuHelp;
	@FXML
	MenuItem miSave, miExit, miLogin, miLock, miUserManager, miHelp, miAbout, miActivation;
	@FXML
	RadioMenuItem miEnglish, miGerman;
	@FXML
	StackPane deviceArea;
	@FXML
	Label lblUser, lblUserName, lblConnection;

	@Inject
	EventBus eventBus;
	@Inject
	LicenceView licenceView;
	@Inject
	AboutView aboutView;
	@Inject
	LoginDialogView loginDialogView;
	@Inject
	LockDialogView lockDialogView;
	@Inject
	UserManagerView userManagerView;
	/**
	 * This flag is shared through injection; toggleLock flips it, and activated and changeUser
	 * read it so they never re-enable controls while the app is locked.
	 */
	@Inject
	AtomicBoolean appLocked;

	/**
	 * Holds every setting in memory; loadProperty and storeProperty are synchronized on this
	 * presenter, so a read never meets a half-done store.
	 */
	private final Properties properties = new Properties();
	private boolean licensed;
	private boolean userIsAdmin;
	/**
	 * This is the view whose root fills deviceArea; it stays null until the first licensed
	 * selectDevice.
	 */
	private BaseView shownTemplate;
	/**
	 * Holds the status text per handler index (0 instrument, 1 source), as "path" or "path
	 * (model)", and null while that port is closed.
	 */
	private final String[] connectedPorts = new String[2];

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// The file is loaded before registering, so the very first LoadPropertiesEvent already
		// sees the stored values.
		loadProperties();
		// The device views ask for their settings while they load, so the service must listen first.
		eventBus.register(this);

		// Adds one radio item per known device; the toggle group keeps a single one selected,
		// starting with selectedDeviceName.
		ToggleGroup devices = new ToggleGroup();
		for (String name : DeviceSpecs.getAllDevicesList()) {
			RadioMenuItem item = new RadioMenuItem(name);
			item.setToggleGroup(devices);
			item.setSelected(name.equals(selectedDeviceName));
			item.setOnAction(e -> selectDevice(name));
			menuDevice.getItems().add(item);
		}
		// Rebuilding on every opening lets ports plugged in after startup appear.
		menuConnection.setOnShowing(e -> {
			listPorts(menuInstrument, 0);
			listPorts(menuSource, 1);
		});
		// Any default language other than German starts in English.
		miEnglish.setSelected(!Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage()));
		miGerman.setSelected(!miEnglish.isSelected());
		// Called directly rather than posted, so the menus and status label get their text at
		// startup without the event reaching other subscribers.
		changeLang(new ChangeLanguageEvent());

		// A missing "key" entry gives null, which checkLicence rejects; while unlicensed no
		// template is created.
		licensed = LicenceUitls.checkLicence(properties.getProperty("key"));
		if (licensed) {
			selectDevice(selectedDeviceName);
		} else {
			menuDevice.setDisable(true);
			deviceArea.setDisable(true);
			// runLater shows the notice only after initialize has returned.
			Platform.runLater(NoLicence::new);
		}
	}

	/**
	 * Static, so other classes can read the choice without a presenter reference; the field is
	 * volatile for reads from worker threads.
	 */
	public static String getSelectedDeviceName() {
		return selectedDeviceName;
	}

	// ---------------------------------------------------------------- settings file

	private synchronized void loadProperties() {
		File file = new File(CONFIG_FILE);
		try {
			// createNewFile leaves an existing file alone, so the load reads either the saved
			// settings or nothing; on IOException the properties stay empty.
			file.getParentFile().mkdirs();
			file.createNewFile();
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Subscribe
	public synchronized void loadProperty(LoadPropertiesEvent event) {
		// A missing key posts no reply at all, so the requester keeps whatever default it had.
		String value = properties.getProperty(event.key);
		if (value != null)
			eventBus.post(new ReturnLoadedPropertiesEvent(event.requester, event.key, value));
	}

	@Subscribe
	public synchronized void storeProperty(StorePropertiesEvent event) {
		// Each store rewrites the whole file from memory; if the write fails, the value is still
		// changed in memory for this session.
		properties.setProperty(event.key, event.value);
		try (OutputStream out = new FileOutputStream(CONFIG_FILE)) {
			properties.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- device templates

	private void selectDevice(String name) {
		// The name is stored before the licence check, so activated() later opens the device
		// chosen here.
		selectedDeviceName = name;
		if (!licensed)
			return;
		// An unknown name gives a null spec, which is an instance of neither type, so it falls
		// through to MilliohmView; a DeviceSpecLCR spec gives LCRMeterView.
		DeviceSpec spec = DeviceSpecs.deviceSpecMap.get(name);
		Class<? extends BaseView> template = spec instanceof DeviceSpecLCR ? LCRMeterView.class
				: spec instanceof DeviceSpecHipot ? HipotTesterView.class : MilliohmView.class;
		BaseView view = Injector.instantiateModelOrService(template);
		if (view instanceof LCRMeterView) {
			// models named after an LCR meter and a DC source, e.g. ST2829_ST1771
			((LCRMeterPresenter) view.getPresenter()).setExternal_source(name.contains("_"));
			// Only the LCR template fills the Settings menu; any other template leaves it empty.
			menuSettings.getItems().setAll(((LCRMeterView) view).getSettingsMenuItem());
		} else {
			menuSettings.getItems().clear();
		}
		// When the same instance is already shown, its root stays in place and only the source
		// flag and the Settings menu above are updated.
		if (view != shownTemplate) {
			// a collapsed pane ignores SaveEvent, so a hidden template never answers it
			if (shownTemplate != null)
				shownTemplate.getView().lookupAll(".titled-pane").forEach(n -> ((TitledPane) n).setExpanded(false));
			Parent root = view.getView();
			deviceArea.getChildren().setAll(root);
			shownTemplate = view;
		}
	}

	@Subscribe
	private void activated(ActivationSuccessfullEvent event) {
		// The lock wins here: while locked, the device menu and area stay disabled even though the
		// licence is now valid.
		licensed = true;
		menuDevice.setDisable(appLocked.get());
		deviceArea.setDisable(appLocked.get());
		selectDevice(selectedDeviceName);
	}

	// ---------------------------------------------------------------- serial ports

	private void listPorts(Menu menu, int index) {
		menu.getItems().clear();
		ToggleGroup group = new ToggleGroup();
		for (SerialPort port : SerialPort.getCommPorts()) {
			String path = port.getSystemPortPath();
			RadioMenuItem item = new RadioMenuItem(path);
			item.setToggleGroup(group);
			// Matched by prefix because the stored text may carry " (model)" after the path.
			item.setSelected(connectedPorts[index] != null && connectedPorts[index].startsWith(path));
			item.setOnAction(e -> connect(index, path));
			menu.getItems().add(item);
		}
		MenuItem disconnect = new MenuItem(bundle().getString("miDisconnect"));
		// Disconnect is enabled only while this index has a port recorded.
		disconnect.setDisable(connectedPorts[index] == null);
		disconnect.setOnAction(e -> disconnect(index));
		menu.getItems().add(disconnect);
	}

	/** Opens the port off the FX thread; port 0 is then asked for its model. */
	void connect(int index, String portName) {
		SerialPortHandler handler = SerialPortHandler.getInstance(index);
		// A worker thread is used because opening the port and waiting up to about two seconds for
		// a reply would freeze the FX thread.
		Thread thread = new Thread(() -> {
			boolean open = handler.openSerialPort(portName);
			String model = null;
			// Only the instrument is queried; the source port is just opened.
			if (open && index == 0) {
				// Old lines are cleared so the first line that arrives is the reply to *IDN?.
				handler.resetValues();
				handler.sendSerialPort("*IDN?");
				// Polls every 10 ms, at most 200 times (about 2 s), until any line arrives.
				for (int i = 0; i < 200 && handler.getValues().isEmpty(); i++)
					sleep(10);
				if (!handler.getValues().isEmpty()) {
					String[] idn = handler.getValues().get(0).split(",");
					// The second comma field is the model, so "A,ST2829,123" gives "ST2829"; a
					// reply without a comma is used whole.
					model = idn.length > 1 ? idn[1].trim() : idn[0].trim();
				}
				// Cleared again so the identification line is never handed on to the device
				// template.
				handler.resetValues();
			}
			// This copy is effectively final for the lambda, because model is assigned more than
			// once.
			String device = model;
			Platform.runLater(() -> connected(index, portName, open, device));
		}, "connect-" + portName);
		// The thread is a daemon, so a hanging open does not keep the JVM alive on exit.
		thread.setDaemon(true);
		thread.start();
	}

	private void connected(int index, String portName, boolean open, String model) {
		// Gives for example "/dev/ttyUSB0 (ST2829)", or just the path when no model was read; a
		// failed open clears the entry.
		connectedPorts[index] = open ? portName + (model != null ? " (" + model + ")" : "") : null;
		showConnection();
		if (!open) {
			// Only the instrument posts NotConnectedToSerialPortEvent; a failure on the source
			// port only shows the alert.
			if (index == 0)
				eventBus.post(new NotConnectedToSerialPortEvent());
			new Alert(Alert.AlertType.ERROR, portName + ": " + bundle().getString("connectionFailed")).show();
			return;
		}
		if (index == 0) {
			eventBus.post(new ConnectedToSerialPortEvent());
			if (model != null)
				eventBus.post(new SetFirmwareEvent(model));
		}
		// This is checked after every successful open, so it fires for whichever port opens
		// second, and again if one port reconnects while the other stays open.
		if (SerialPortHandler.getInstance(0).serialPortOpen && SerialPortHandler.getInstance(1).serialPortOpen)
			eventBus.post(new ConnectedToBothDevicesEvent());
	}

	void disconnect(int index) {
		SerialPortHandler.getInstance(index).closeSerialPort();
		connectedPorts[index] = null;
		showConnection();
		// Only dropping the instrument is announced; disconnecting the source posts nothing.
		if (index == 0)
			eventBus.post(new NotConnectedToSerialPortEvent());
	}

	private void showConnection() {
		ResourceBundle bundle = bundle();
		// Produces, for example, "<menuInstrument>: /dev/ttyUSB0 (ST2829)   <menuSource>: -", with
		// the prefixes taken from the current bundle.
		lblConnection.setText(bundle.getString("menuInstrument") + ": "
				+ (connectedPorts[0] == null ? "-" : connectedPorts[0]) + "   " + bundle.getString("menuSource") + ": "
				+ (connectedPorts[1] == null ? "-" : connectedPorts[1]));
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so any later sleep in the polling loop of connect
			// returns at once instead of waiting.
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- menus

	@FXML
	private void save() {
		eventBus.post(new SaveEvent());
	}

	@FXML
	private void exit() {
		// Both handlers are closed whether or not they were connected; closeSerialPort only acts
		// on a port that is set.
		SerialPortHandler.getInstance(0).closeSerialPort();
		SerialPortHandler.getInstance(1).closeSerialPort();
		menuBar.getScene().getWindow().hide();
	}

	@FXML
	private void english() {
		// Changes the JVM-wide default that bundle() reads; the event then relabels this presenter
		// and every other subscriber.
		Locale.setDefault(Locale.ENGLISH);
		eventBus.post(new ChangeLanguageEvent());
	}

	@FXML
	private void german() {
		Locale.setDefault(Locale.GERMAN);
		eventBus.post(new ChangeLanguageEvent());
	}

	@FXML
	private void login() {
		loginDialogView.openInWindow(true);
	}

	@FXML
	private void lock() {
		lockDialogView.openInWindow();
	}

	@FXML
	private void userManager() {
		userManagerView.openInWindow(false);
	}

	@FXML
	private void help() {
		new Help();
	}

	@FXML
	private void about() {
		aboutView.openInWindow(false);
	}

	@FXML
	private void activation() {
		licenceView.openInWindow(true);
	}

	/** Locks or unlocks the application: while locked only the lock entry of the user menu works. */
	public void toggleLock() {
		boolean locked = !appLocked.get();
		appLocked.set(locked);
		// Every menu except the user menu is disabled while locked, so the lock entry in that menu
		// stays reachable for unlocking.
		for (Menu menu : menuBar.getMenus())
			menu.setDisable(locked && menu != menuUser);
		miLogin.setDisable(locked);
		// On unlock, the user manager comes back only for admins, and the device controls only
		// when the app is licensed.
		miUserManager.setDisable(locked || !userIsAdmin);
		menuDevice.setDisable(locked || !licensed);
		deviceArea.setDisable(locked || !licensed);
		if (locked)
			closeUserManager();
	}

	private void closeUserManager() {
		// The stage is null until the user manager has been opened once, so there may be nothing
		// to hide.
		if (userManagerView.getStage() != null)
			userManagerView.getStage().hide();
	}

	@Subscribe
	private void changeUser(ChangeUserEvent event) {
		userIsAdmin = event.isAdmin;
		lblUserName.setText(event.user);
		// The user manager stays disabled while locked, even for an admin.
		miUserManager.setDisable(!event.isAdmin || appLocked.get());
		if (!event.isAdmin)
			closeUserManager();
	}

	private static ResourceBundle bundle() {
		// The default locale is read on each call, so a language switch applies to the next lookup
		// without caching.
		return ResourceBundle.getBundle(BUNDLE);
	}

	@Subscribe
	public void changeLang(ChangeLanguageEvent event) {
		ResourceBundle bundle = bundle();
		// Each control's FXML id doubles as its bundle key; a missing key makes getString throw
		// MissingResourceException.
		for (Menu menu : new Menu[] {menuFile, menuConnection, menuInstrument, menuSource, menuDevice, menuSettings,
				menuLanguage, menuUser, menuHelp})
			menu.setText(bundle.getString(menu.getId()));
		for (MenuItem item : new MenuItem[] {miSave, miExit, miLogin, miLock, miUserManager, miHelp, miAbout,
				miActivation, miEnglish, miGerman})
			item.setText(bundle.getString(item.getId()));
		lblUser.setText(bundle.getString("user") + ":");
		// Refreshes the status line, whose prefixes also come from the bundle.
		showConnection();
	}
}
