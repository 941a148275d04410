package com.telratec.stmeter.app.main;

import com.airhacks.afterburner.views.FXMLView;

/**
 * View for the Main Point.
 * The source of the view is stored in main.fxml.
 */
public class MainView extends FXMLView {

}
