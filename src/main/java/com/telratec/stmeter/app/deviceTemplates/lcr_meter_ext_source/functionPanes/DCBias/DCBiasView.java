/*
 * Afterburner view whose getPresenter returns the DCBiasPresenter.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias;

import com.airhacks.afterburner.views.FXMLView;

public class DCBiasView extends FXMLView {

    public DCBiasView() {
    }

}
