package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp;

import com.telratec.stmeter.app.misc.BaseView;

public class MeasDispView extends BaseView {

}
