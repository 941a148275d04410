package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp;

import com.telratec.stmeter.app.misc.BaseView;

/**
 * This class represents the measurement display view.
 */
public class MeasDispView extends BaseView {

	// Size and title of the pop-up window the logging panes open.
	public MeasDispView() {
		windowHeight = 420;
		windowWidth = 460;
		windowTitle = bundle.getString("measDisp");
	}

}
