/*
 * Empty view class for the test plan table, with all behaviour inherited from BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan;

import com.telratec.stmeter.app.misc.BaseView;

public class TestPlanView extends BaseView {
}
