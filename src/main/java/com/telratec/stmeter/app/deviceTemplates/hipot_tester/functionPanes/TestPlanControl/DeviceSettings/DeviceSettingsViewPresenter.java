package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;

import javax.inject.Inject;

/**
 * Device-level setting of the hipot tester: whether it runs the new firmware, which reads current
 * in µA instead of mA (FunctionUtils.getUnits). Kept under the property key "hipotNewFirmware".
 */
public class DeviceSettingsViewPresenter implements Initializable {

	@FXML
	CheckBox chbNewFirmware;

	@Inject
	EventBus eventBus;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Registered before the request, so the stored value can come back here.
		eventBus.register(this);
		eventBus.post(new LoadPropertiesEvent("hipotNewFirmware", this.getClass().getName()));
	}

	@FXML
	public void storeFirmware() {
		eventBus.post(new StorePropertiesEvent("hipotNewFirmware", String.valueOf(chbNewFirmware.isSelected())));
	}

	public boolean isNewFirmware() {
		return chbNewFirmware.isSelected();
	}

	@Subscribe
	public void receiveProperty(ReturnLoadedPropertiesEvent event) {
		if (this.getClass().getName().equals(event.requester) && event.key.equals("hipotNewFirmware")) {
			chbNewFirmware.setSelected("true".equals(event.value));
		}
	}
}
