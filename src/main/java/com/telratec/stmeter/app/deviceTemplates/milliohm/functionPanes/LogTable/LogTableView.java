/*
 * Empty subclass of BaseView that adds no behaviour of its own.
 */
package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable;

import com.telratec.stmeter.app.misc.BaseView;

public class LogTableView extends BaseView {

}
