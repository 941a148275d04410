/*
 * Empty subclass of BaseView; every member it has comes from BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.BiasVoltageSweep;

import com.telratec.stmeter.app.misc.BaseView;

public class BIASSweepControlView extends BaseView {

}
