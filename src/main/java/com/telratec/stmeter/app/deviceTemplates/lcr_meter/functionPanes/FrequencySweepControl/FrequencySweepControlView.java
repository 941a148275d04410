/*
 * Defines FrequencySweepControlView as a BaseView subclass adding no members of its own.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.FrequencySweepControl;

import com.telratec.stmeter.app.misc.BaseView;

public class FrequencySweepControlView extends BaseView
{
}
