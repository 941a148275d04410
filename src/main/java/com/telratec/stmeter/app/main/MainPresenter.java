package com.telratec.stmeter.app.main;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

// SKELETON: to be written
public class MainPresenter implements Initializable {

	private static volatile String selectedDeviceName = "ST2826";

	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	public static String getSelectedDeviceName() {
		return selectedDeviceName;
	}

	public void toggleLock() {
	}
}
