/*
 * Declares an empty BaseView subclass that adds no members of its own.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LoggingControl;

import com.telratec.stmeter.app.misc.BaseView;

public class LoggingControlView extends BaseView {

}
