/*
 * Empty afterburner FXMLView; the library loads its FXML and presenter by class name.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl;

import com.airhacks.afterburner.views.FXMLView;

public class HPTestPlanControlView extends FXMLView {
}
