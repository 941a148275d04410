/*
 * Empty subclass of BaseView; it adds no fields or methods.
 */
package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDispControl;

import com.telratec.stmeter.app.misc.BaseView;

public class MeasDispControlView extends BaseView {

}
