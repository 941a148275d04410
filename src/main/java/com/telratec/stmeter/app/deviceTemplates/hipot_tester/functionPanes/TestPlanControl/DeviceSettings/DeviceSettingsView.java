/*
 * Empty afterburner FXMLView; the library loads its FXML and presenter by class name.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.DeviceSettings;

import com.airhacks.afterburner.views.FXMLView;

public class DeviceSettingsView extends FXMLView {
}
