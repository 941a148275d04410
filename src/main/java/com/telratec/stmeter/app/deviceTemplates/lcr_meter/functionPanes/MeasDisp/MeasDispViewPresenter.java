package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.stage.Stage;

import org.controlsfx.control.ToggleSwitch;

// SKELETON: members only, to be written
public class MeasDispViewPresenter implements Initializable {

	public boolean waitMultiplicatorChanged;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	public void getWaitMultiplicator() {
	}

	public void fetchValues() {
	}

	public void startFetchValues() {
	}

	public void stopFetchValues() {
	}

	public void initGetParamtersDialog() {
	}

	public Stage openInWindow(MeasDispView view, ToggleSwitch toggle) {
		return null;
	}

	public void setWasClosed() {
	}

	public void disableSettings() {
	}

	public void enableSettings() {
	}

	public void readAndSetMeasDispValues(boolean consume) {
	}

	public void getParameters() {
	}

	public String getFunction() {
		return "";
	}

	public String getRange() {
		return "";
	}

	public String getFrequency() {
		return "";
	}

	public String getLevel() {
		return "";
	}

	public String getBias() {
		return "";
	}
}
