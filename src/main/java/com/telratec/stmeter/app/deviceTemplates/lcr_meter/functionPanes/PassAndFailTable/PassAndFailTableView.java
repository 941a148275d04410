package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable;

import com.telratec.stmeter.app.misc.BaseView;

/**
 * This class represents the pass and fail table view.
 */
public class PassAndFailTableView extends BaseView {

}
