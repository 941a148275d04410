/*
 * Subclasses BaseView without adding any state or behavior, so every view operation it has comes
 * from BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.milliohm;

import com.telratec.stmeter.app.misc.BaseView;

public class MilliohmView extends BaseView {

    public MilliohmView(){
        super();
    }
}
