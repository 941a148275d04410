package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

// SKELETON: members only, to be written
public class HPAddTestDialogViewPresenter implements Initializable {

	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	public void setChannels(String channels) {
	}
}
