/*
 * Empty subclass of BaseView; every member it has comes from BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ComparatorControl;

import com.telratec.stmeter.app.misc.BaseView;

public class ComparatorControlView extends BaseView {

}
