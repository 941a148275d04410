/*
 * Sets the graph window's title, an 800 by 400 size and resizing through fields inherited from
 * BaseView.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.graph;

import com.telratec.stmeter.app.misc.BaseView;

public class GraphView extends BaseView {

    public GraphView() {
        windowTitle = "Graph";
        windowHeight = 400;
        windowWidth = 800;
        resizeable = true;
    }

}
