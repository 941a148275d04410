/*
 * Empty afterburner FXMLView; the library loads its FXML and presenter by class name.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.ChannelSelect;

import com.airhacks.afterburner.views.FXMLView;

public class HPChannelSelectView extends FXMLView {
}
