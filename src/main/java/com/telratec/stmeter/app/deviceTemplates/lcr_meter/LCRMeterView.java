/*
 * Supplies the LCR meter screen's menu entry that opens the correction view in a window.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.correction.CorrectionView;
import com.telratec.stmeter.app.misc.BaseView;

import javafx.scene.control.MenuItem;

import javax.inject.Inject;

public class LCRMeterView extends BaseView {
	
	@Inject private CorrectionView correctionView;

	MenuItem settingsMenuItem = new MenuItem("Correction");
	
	public MenuItem getSettingsMenuItem() {
		// Each call sets the handler again on the same menu item, replacing the previous one.
		settingsMenuItem.setOnAction(e->
		{
			correctionView.openInWindow(false);
		});

		return settingsMenuItem;
	}
}
