/*
 * Declares the log table view, which adds nothing to BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable;

import com.telratec.stmeter.app.misc.BaseView;

public class LogTableView extends BaseView {
}
