/*
 * Empty view for the hipot tester screen, using BaseView defaults.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester;

import com.telratec.stmeter.app.misc.BaseView;

public class HipotTesterView  extends BaseView {
}
