/*
 * View for the test plan settings window; the constructor sets the inherited title and a 600 by
 * 400 window size.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSettings;

import com.telratec.stmeter.app.misc.BaseView;

public class TestPlanSettingsView extends BaseView{

    public TestPlanSettingsView() {
        windowTitle = "Test plan settings";
        windowHeight = 400;
        windowWidth = 600;
    }
}
