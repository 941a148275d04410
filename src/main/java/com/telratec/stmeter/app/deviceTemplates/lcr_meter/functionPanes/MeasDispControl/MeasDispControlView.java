/*
 * Empty subclass of BaseView; it adds nothing of its own.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDispControl;

import com.telratec.stmeter.app.misc.BaseView;

public class MeasDispControlView extends BaseView {
}
