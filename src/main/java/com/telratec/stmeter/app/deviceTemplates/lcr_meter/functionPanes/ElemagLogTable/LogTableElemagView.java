/*
 * Empty view class; all its behaviour comes from BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable;

import com.telratec.stmeter.app.misc.BaseView;

public class LogTableElemagView extends BaseView {
}
