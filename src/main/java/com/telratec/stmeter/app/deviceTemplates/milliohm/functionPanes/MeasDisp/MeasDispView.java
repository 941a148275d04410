package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp;

import com.telratec.stmeter.app.misc.BaseView;

public class MeasDispView extends BaseView {

    /**
     * The window settings apply when the logging pane shows its own instance in a window.
     */
    public MeasDispView() {
        super();
        windowTitle = RESOURCE_BUNDLE.getString("measDisp");
        windowWidth = 560;
        windowHeight = 260;
        resizeable = true;
    }
}
