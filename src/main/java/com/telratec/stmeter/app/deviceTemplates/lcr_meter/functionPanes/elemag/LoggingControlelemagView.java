/*
 * Declares no members. All its behaviour is inherited from BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag;

import com.telratec.stmeter.app.misc.BaseView;

public class LoggingControlelemagView extends BaseView {
}
