package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.devices.deviceSpecs.DeviceSpecs;
import com.telratec.stmeter.devices.deviceSpecs.lcr.DeviceSpecLCR;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.controlsfx.control.ToggleSwitch;

/**
 * Presenter of the measurement display. It shows the two values of the last reading with their
 * units and holds the meter's measurement settings; each settings control sends its command to the
 * meter on serial port 0. Several instances exist (the page's own one and the pop-up windows of
 * the logging panes); each keeps its own copy of the settings.
 */
public class MeasDispViewPresenter implements Initializable {

	@FXML
	Label lblName1, lblValue1, lblUnit1, lblName2, lblValue2, lblUnit2;
	@FXML
	GridPane gridSettings;
	@FXML
	ComboBox<String> cmbFunction;
	@FXML
	TextField tfFrequency, tfLevel, tfBias;
	@FXML
	ComboBox<String> cmbRange;
	@FXML
	ChoiceBox<String> cmbSpeed;

	@Inject
	LCRMeterView lcrMeterView;

	/**
	 * Set when speed or averaging changed; the control pane then calls getWaitMultiplicator before
	 * the next fetch.
	 */
	public boolean waitMultiplicatorChanged = true;
	private int waitMultiplicator = 1;

	/**
	 * All instances talk to the same meter, so a query and its reply are never interleaved with
	 * another instance's.
	 */
	private static final Object PORT_LOCK = new Object();
	private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
	private ResourceBundle bundle;
	private volatile Thread fetchThread;
	private boolean readingParameters;
	private boolean wasClosed = true;
	// Set while the controls are filled from the meter, so filling them sends nothing back.
	private boolean updating;

	private volatile String function = "Cp-D", frequency = "1000", level = "1", range = "AUTO", bias = "0", speed = "MED";

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		this.bundle = rb;
		cmbRange.getItems().addAll("AUTO", "10", "30", "100", "300", "1000", "3000", "10000", "30000", "100000");
		cmbSpeed.getItems().addAll("FAST", "MED", "SLOW");
		showParameters();

		cmbFunction.setOnAction(e -> {
			if (!updating && cmbFunction.getValue() != null) {
				function = cmbFunction.getValue();
				spHandler.sendSerialPort("FUNC:IMP " + FunctionUtils.getFunctionCommandString(function));
				showNames();
			}
		});
		tfFrequency.setOnAction(e -> setFrequency());
		tfLevel.setOnAction(e -> level = sendNumber(tfLevel, "VOLT", level));
		tfBias.setOnAction(e -> bias = sendNumber(tfBias, "BIAS:VOLT", bias));
		cmbRange.setOnAction(e -> {
			if (!updating) {
				range = cmbRange.getValue();
				spHandler.sendSerialPort("FUNC:IMP:RANG " + range);
			}
		});
		cmbSpeed.setOnAction(e -> {
			if (!updating) {
				speed = cmbSpeed.getValue();
				spHandler.sendSerialPort("APER " + speed);
				waitMultiplicatorChanged = true;
			}
		});
	}

	/**
	 * Refuses a frequency that is no number, not positive or above the selected model's maximum;
	 * the field then shows the current frequency again.
	 */
	private void setFrequency() {
		if (DeviceSpecs.deviceSpecMap.isEmpty())
			DeviceSpecs.getAllDevicesList();
		double maxFrq = ((DeviceSpecLCR) DeviceSpecs.deviceSpecMap.get(MainPresenter.getSelectedDeviceName())).getMaxFrq();
		String value = plain(tfFrequency.getText());
		if (value == null || Double.parseDouble(value) <= 0 || Double.parseDouble(value) > maxFrq) {
			tfFrequency.setText(frequency);
			new Alert(Alert.AlertType.WARNING, bundle.getString("meas_frq_refused") + " " + plain(String.valueOf(maxFrq)) + " Hz").show();
			return;
		}
		frequency = sendNumber(tfFrequency, "FREQ", frequency);
	}

	// Sends "<header> <number>" for a number typed into field; anything else is not sent.
	private String sendNumber(TextField field, String header, String old) {
		String value = plain(field.getText());
		if (value == null) {
			field.setText(old);
			return old;
		}
		spHandler.sendSerialPort(header + " " + value);
		field.setText(value);
		return value;
	}

	// Number text without exponent or trailing zeros ("+1.00000E+03" gives "1000"), null if none.
	private static String plain(String text) {
		try {
			return new BigDecimal(text.trim()).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Reads speed and averaging ("MED" or "MED,4") from the meter: the reply wait of a reading is
	 * scaled by this factor.
	 */
	public void getWaitMultiplicator() {
		synchronized (PORT_LOCK) {
			setSpeed(query("APER?"));
			spHandler.resetValues();
		}
		waitMultiplicatorChanged = false;
	}

	private void setSpeed(String reply) {
		if (reply == null)
			return;
		String[] parts = reply.split(",");
		speed = parts[0].trim().toUpperCase();
		int average = parts.length > 1 ? (int) Double.parseDouble(parts[1].trim()) : 1;
		waitMultiplicator = (speed.startsWith("SLOW") ? 4 : speed.startsWith("MED") ? 2 : 1) * Math.max(average, 1);
	}

	/**
	 * One reading: trigger, wait for the reply and show it. Runs on the calling (FX) thread.
	 */
	public void fetchValues() {
		synchronized (PORT_LOCK) {
			trigger();
			readAndSetMeasDispValues(true);
			spHandler.sendSerialPort("TRIG:SOUR INT");
		}
	}

	/**
	 * Same trigger choice as the logging panes: ST2826 always TRIG then FETC?, the L2A/L2B
	 * functions TRIG, clear, FETC?, all others *TRG. Waits for the reply.
	 */
	private void trigger() {
		String code = FunctionUtils.getFunctionCommandString(function);
		spHandler.resetValues();
		spHandler.sendSerialPort("TRIG:SOUR BUS");
		try {
			if (MainPresenter.getSelectedDeviceName().equals("ST2826")) {
				spHandler.sendSerialPort("TRIG");
				Thread.sleep(100);
				spHandler.sendSerialPort("FETC?");
			} else if (code != null && (code.contains("lan") || code.contains("lbn") || code.contains("latn") || code.contains("lbtn"))) {
				spHandler.sendSerialPort("TRIG");
				Thread.sleep(100);
				spHandler.getValues().clear();
				Thread.sleep(200);
				spHandler.sendSerialPort("FETC?");
			} else {
				spHandler.sendSerialPort("*TRG");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		waitForReply(1000 * waitMultiplicator);
	}

	private void waitForReply(int millis) {
		try {
			for (int i = 0; i < millis && spHandler.getValues().isEmpty(); i++)
				Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// Sends a query and returns its reply line, or null if none came within a second.
	private String query(String command) {
		spHandler.resetValues();
		spHandler.sendSerialPort(command);
		waitForReply(1000);
		return spHandler.getValues().isEmpty() ? null : spHandler.getValues().get(0);
	}

	/**
	 * Continuous readings on a daemon thread until stopFetchValues; starting again replaces the
	 * running loop.
	 */
	public void startFetchValues() {
		Thread thread = new Thread(() -> {
			while (fetchThread == Thread.currentThread()) {
				String reply;
				synchronized (PORT_LOCK) {
					trigger();
					reply = spHandler.getValues().isEmpty() ? null : spHandler.getValues().get(0);
					spHandler.resetValues();
				}
				if (reply != null)
					Platform.runLater(() -> showValues(reply));
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
			synchronized (PORT_LOCK) {
				spHandler.sendSerialPort("TRIG:SOUR INT");
			}
		});
		thread.setDaemon(true);
		fetchThread = thread;
		thread.start();
	}

	public void stopFetchValues() {
		fetchThread = null;
	}

	/**
	 * Reads the meter's settings off the FX thread while a note covers the blurred display.
	 */
	public void initGetParamtersDialog() {
		if (readingParameters)
			return;
		readingParameters = true;
		LCRMeterPresenter lcrMeterPresenter = (LCRMeterPresenter) lcrMeterView.getPresenter();
		// A pane fills the graphics area, so the blurred display takes no input while reading.
		lcrMeterPresenter.addToStackPaneGraphics(new StackPane(new Label(bundle.getString("meas_reading"))));
		Thread thread = new Thread(() -> {
			getParameters();
			Platform.runLater(() -> {
				lcrMeterPresenter.removeFromStackPaneGraphics();
				readingParameters = false;
			});
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Shows view in its own window (stage and scene are built once). Closing the window by the
	 * user un-selects toggle while the window still shows, so the pane's listener only closes it.
	 * The meter's settings are read when the window opens for the first time or after
	 * setWasClosed.
	 */
	public Stage openInWindow(MeasDispView view, ToggleSwitch toggle) {
		view.openInWindow(false);
		Stage stage = view.getStage();
		stage.setOnCloseRequest(e -> toggle.setSelected(false));
		if (wasClosed) {
			wasClosed = false;
			Thread thread = new Thread(this::getParameters);
			thread.setDaemon(true);
			thread.start();
		}
		return stage;
	}

	public void setWasClosed() {
		wasClosed = true;
	}

	public void disableSettings() {
		gridSettings.setDisable(true);
	}

	public void enableSettings() {
		gridSettings.setDisable(false);
	}

	/**
	 * Shows the reply at the head of the buffer. With consume false the reply stays there for the
	 * table that reads it next.
	 */
	public void readAndSetMeasDispValues(boolean consume) {
		if (!spHandler.getValues().isEmpty())
			showValues(spHandler.getValues().get(0));
		if (consume)
			spHandler.resetValues();
	}

	// "<A>,<B>,<status>,<bin>" (dcr: "<R>,<status>,<bin>")
	private void showValues(String reply) {
		String code = FunctionUtils.getFunctionCommandString(function);
		String[] names = FunctionUtils.getFunctions(code);
		String[] units = FunctionUtils.getUnits(code);
		String[] fields = reply.split(",");
		String[] first = UnitCalc.calcVal(fields[0].trim(), true, units[0]);
		lblName1.setText(names[0]);
		lblValue1.setText(first[0]);
		lblUnit1.setText(first[1]);
		if (code.equals("dcr")) {
			lblName2.setText("");
			lblValue2.setText("");
			lblUnit2.setText("");
		} else {
			String[] second = UnitCalc.calcVal(fields[1].trim(), true, units[1]);
			lblName2.setText(names[1]);
			lblValue2.setText(second[0]);
			lblUnit2.setText(second[1]);
		}
	}

	// Names of the function's two parameters; the values of another function are cleared.
	private void showNames() {
		String[] names = FunctionUtils.getFunctions(FunctionUtils.getFunctionCommandString(function));
		if (!names[0].equals(lblName1.getText()) || !names[1].equals(lblName2.getText()))
			for (Label label : new Label[] { lblValue1, lblUnit1, lblValue2, lblUnit2 })
				label.setText("");
		lblName1.setText(names[0]);
		lblName2.setText(names[1]);
	}

	/**
	 * Queries function, frequency, level, range, bias and speed into this instance; the controls
	 * follow on the FX thread. A meter that does not answer the function query is not asked further.
	 */
	public void getParameters() {
		synchronized (PORT_LOCK) {
			FunctionUtils.getFunctions();
			String code = query("FUNC:IMP?");
			if (code != null) {
				if (FunctionUtils.getFunctionDispString(code.trim()) != null)
					function = FunctionUtils.getFunctionDispString(code.trim());
				frequency = orOld(plain(query("FREQ?")), frequency);
				level = orOld(plain(query("VOLT?")), level);
				range = orOld(query("FUNC:IMP:RANG?"), range).trim();
				bias = orOld(plain(query("BIAS:VOLT?")), bias);
				setSpeed(query("APER?"));
				waitMultiplicatorChanged = false;
			}
			spHandler.resetValues();
		}
		Platform.runLater(this::showParameters);
	}

	private static String orOld(String value, String old) {
		return value == null ? old : value;
	}

	private void showParameters() {
		updating = true;
		cmbFunction.getItems().setAll(FunctionUtils.getFunctions());
		cmbFunction.setValue(function);
		tfFrequency.setText(frequency);
		tfLevel.setText(level);
		cmbRange.setValue(range);
		tfBias.setText(bias);
		cmbSpeed.setValue(speed);
		showNames();
		updating = false;
	}

	/**
	 * Display name of the function, e.g. "Cp-D".
	 */
	public String getFunction() {
		return function;
	}

	public String getRange() {
		return range;
	}

	/**
	 * Frequency in Hz as a plain number.
	 */
	public String getFrequency() {
		return frequency;
	}

	public String getLevel() {
		return level;
	}

	public String getBias() {
		return bias;
	}
}
