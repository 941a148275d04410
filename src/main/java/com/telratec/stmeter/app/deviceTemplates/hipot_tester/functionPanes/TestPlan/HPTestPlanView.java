/*
 * Declares the test plan view with an empty constructor, adding nothing beyond BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan;

import com.telratec.stmeter.app.misc.BaseView;

public class HPTestPlanView extends BaseView {

    public HPTestPlanView() {

    }

}
