/*
 * Sets the correction window's size and localized title, and refreshes the title field from the
 * MainView bundle when the language changes.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.correction;

import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.misc.BaseView;
import com.telratec.stmeter.events.ChangeLanguageEvent;

import java.util.ResourceBundle;

public class CorrectionView extends BaseView{

	public CorrectionView() {
		windowHeight = 330;
        windowWidth = 420;
        // The bundle used here is the one inherited from BaseView.
        windowTitle = bundle.getString("correction");
	}
	
	@Subscribe
	public void changeLang(ChangeLanguageEvent event) {
		ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
		
		windowTitle = bundle.getString("correction");
	}

}
