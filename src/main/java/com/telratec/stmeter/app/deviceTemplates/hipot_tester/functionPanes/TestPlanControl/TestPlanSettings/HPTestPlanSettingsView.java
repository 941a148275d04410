/*
 * Sets the window title and a 600 by 400 size, in fields inherited from BaseView, for the test
 * plan settings window.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSettings;

import com.telratec.stmeter.app.misc.BaseView;

public class HPTestPlanSettingsView extends BaseView {

    public HPTestPlanSettingsView() {
        windowTitle = "Test plan settings";
        windowHeight = 400;
        windowWidth = 600;
    }
}
