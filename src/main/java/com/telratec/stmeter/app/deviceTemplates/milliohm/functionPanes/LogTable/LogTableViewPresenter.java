package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

// SKELETON: members only, to be written
public class LogTableViewPresenter implements Initializable {

	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	public void initLoggingTable() {
	}
}
