/*
 * Builds the hipot tester screen: the test-plan control pane goes into the accordion, and
 * expanding that pane shows the test-plan view in the graphics area.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester;

import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.HPTestPlanView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

public class HipotTesterPresenter implements Initializable {


	@FXML
	SplitPane splitPane;
	@FXML
	Accordion accControlViews;
	@FXML
	StackPane stackPaneGraphics;

	@Inject HPTestPlanControlView testPlanControlView;
	@Inject HPTestPlanView testPlanView;
	
	@Inject EventBus eventBus;
	
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	 accControlViews.getPanes().addAll((TitledPane) testPlanControlView.getView());  
		 // Collapsing the pane, or expanding any other, clears the graphics area; each later
		 // expansion adds the test-plan view again after that clear.
		 accControlViews.expandedPaneProperty().addListener((ov, old_ControlView, new_ControlView) -> {
			 if (new_ControlView == testPlanControlView.getView()){  stackPaneGraphics.getChildren().add(testPlanView.getView());  }
		 	else {stackPaneGraphics.getChildren().clear();}
		 });
	 }

}
