/*
 * Empty FXML view class for the add-test dialog; behaviour comes from FXMLView.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog;

import com.airhacks.afterburner.views.FXMLView;

public class AddTestDialogView extends FXMLView{
}
