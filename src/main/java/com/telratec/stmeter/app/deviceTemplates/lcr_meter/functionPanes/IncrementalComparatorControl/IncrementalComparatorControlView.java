/*
 * Empty subclass of BaseView; every member it has comes from BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorControl;

import com.telratec.stmeter.app.misc.BaseView;

public class IncrementalComparatorControlView extends BaseView {

}
