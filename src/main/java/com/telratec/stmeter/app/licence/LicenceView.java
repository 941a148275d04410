/*
 * Sets the inherited window fields to 400 by 180 with the title Activation, on a new always-on-top
 * Stage.
 */
package com.telratec.stmeter.app.licence;

import com.telratec.stmeter.app.misc.BaseView;

import javafx.stage.Stage;

public class LicenceView extends BaseView {

    public LicenceView() {
        this.windowHeight = 180;
        this.windowWidth = 400;
        this.windowTitle = "Activation";
        this.stage = new Stage();
        this.stage.setAlwaysOnTop(true);
    }
}
