/*
 * Empty view class for the test plan control pane, inheriting everything from BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl;

import com.telratec.stmeter.app.misc.BaseView;

public class TestPlanControlView extends BaseView {
}
