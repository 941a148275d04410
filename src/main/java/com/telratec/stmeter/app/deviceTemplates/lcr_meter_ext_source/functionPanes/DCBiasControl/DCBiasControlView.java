/*
 * Afterburner view that loads the DC bias control pane and its presenter.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBiasControl;

import com.airhacks.afterburner.views.FXMLView;

public class DCBiasControlView extends FXMLView {

    public DCBiasControlView() {
    }

}
