package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp;

import com.telratec.stmeter.app.misc.BaseView;

/**
 * This class represents the measurement display view.
 */
public class MeasDispView extends BaseView {


}
