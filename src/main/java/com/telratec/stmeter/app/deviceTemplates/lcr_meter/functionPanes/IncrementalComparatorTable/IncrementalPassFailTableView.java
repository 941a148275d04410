/*
 * Declares no members of its own, so all its behaviour comes from BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable;

import com.telratec.stmeter.app.misc.BaseView;

public class IncrementalPassFailTableView extends BaseView {
}
