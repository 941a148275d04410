/*
 * Controls the LCR meter screen. It fills an accordion with control panes and, whenever the
 * expanded pane changes, swaps the matching view into the graphics stack pane and prepares it. It
 * registers itself and the control presenters on the shared event bus, so a serial-port connection
 * collapses the accordion and a firmware event updates the static device name. Overlays can be
 * stacked on the current view, which stays blurred until the overlay is removed. The DC bias pane
 * is added or removed at run time through setExternal_source.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.BiasVoltageSweep.BIASSweepControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ComparatorControl.ComparatorControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.LogTableElemagView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.ElemagLogTable.LogTableViewElemagPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.FrequencySweepControl.FrequencySweepControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorControl.IncrementalComparatorControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.IncrementalPassFailTablePresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.IncrementalComparatorTable.IncrementalPassFailTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable.LogTableViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LoggingControl.LoggingControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDispControl.MeasDispControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.PassAndFailTable.PassAndFailTableView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.elemag.LoggingControlelemagView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBias.DCBiasView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter_ext_source.functionPanes.DCBiasControl.DCBiasControlView;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SetFirmwareEvent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

public class LCRMeterPresenter implements Initializable {
	/**
	 * Static, so it is shared by every instance and readable without one. saveDeviceName
	 * overwrites it when the firmware reports a device.
	 */
	static String deviceName = "ST2830";
	@FXML
	SplitPane splitPane;
	@FXML
	Accordion accControlViews;
	@FXML public StackPane stackPaneGraphics;
	
	@Inject protected MeasDispControlView measDispControlView;
	@Inject protected MeasDispView measDispView;
	@Inject protected LoggingControlView loggingControlView;
	@Inject protected FrequencySweepControlView frequencySweepControlView;
	@Inject protected ComparatorControlView comparatorControlView;
	@Inject protected LogTableView logTableView;
	@Inject protected TestPlanView testPlanView;
	@Inject protected TestPlanControlView testPlanControlView;
	@Inject protected PassAndFailTableView passAndFailTableView;
	@Inject protected DCBiasControlView dcBiasControlView;
	@Inject protected DCBiasView dcBiasView;
	@Inject protected LoggingControlelemagView loggingControlelemagView;
	@Inject protected LogTableElemagView logTable_elemagView;
	@Inject protected IncrementalComparatorControlView incrementalComparatorControlView;
	@Inject protected IncrementalPassFailTableView incrementalPassFailTableView;
	@Inject protected EventBus eventBus;
	@Inject
	private BIASSweepControlView biasSweepControlView;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// The order of these calls sets the top-to-bottom order of the panes. Each view must be a
		// TitledPane or the cast fails. The DC bias pane is not added here.
		accControlViews.getPanes().addAll((TitledPane) measDispControlView.getView());
		accControlViews.getPanes().addAll((TitledPane) loggingControlView.getView());
		accControlViews.getPanes().addAll((TitledPane) frequencySweepControlView.getView());
		accControlViews.getPanes().addAll((TitledPane) biasSweepControlView.getView());
		accControlViews.getPanes().addAll((TitledPane) comparatorControlView.getView());
		accControlViews.getPanes().addAll((TitledPane) testPlanControlView.getView());
		accControlViews.getPanes().addAll((TitledPane) loggingControlelemagView.getView());
		accControlViews.getPanes().addAll((TitledPane) incrementalComparatorControlView.getView());

		// Fires on every change of the expanded pane. When the last open pane is collapsed,
		// newControlView is null and switchGraphicViews still clears the graphics area.
		accControlViews.expandedPaneProperty().addListener((ObservableValue<? extends TitledPane> observable, TitledPane oldControlView, TitledPane newControlView) -> 
		{
			switchGraphicViews(newControlView);
		});
		
		// Registration lets the @Subscribe methods here and in each presenter receive bus events.
		// The DC bias presenter is registered in setExternal_source instead.
		eventBus.register(this);
		eventBus.register(measDispControlView.getPresenter());
		eventBus.register(loggingControlView.getPresenter());
		eventBus.register(frequencySweepControlView.getPresenter());
		eventBus.register(comparatorControlView.getPresenter());
		eventBus.register(testPlanControlView.getPresenter());
		eventBus.register(biasSweepControlView.getPresenter());
		eventBus.register(loggingControlelemagView.getPresenter());
		eventBus.register(incrementalComparatorControlView.getPresenter());

	}

	/**
	 * Panes are matched by identity, so expandedPane must be the very node that getView returned.
	 * Clearing first leaves at most one base view at index 0, which the overlay methods rely on.
	 */
	protected void switchGraphicViews(TitledPane expandedPane) {
		stackPaneGraphics.getChildren().clear();

		if(expandedPane==measDispControlView.getView())
		{
			stackPaneGraphics.getChildren().add(measDispView.getView());
			((MeasDispViewPresenter)measDispView.getPresenter()).initGetParamtersDialog();
		}
		else if(expandedPane==loggingControlView.getView())
		{
			stackPaneGraphics.getChildren().add(logTableView.getView());
			((LogTableViewPresenter)logTableView.getPresenter()).initLoggingTable();
		}
		else if(expandedPane==frequencySweepControlView.getView())	// Same controller can be used.
		{
			// logTableView is shared by the logging, frequency sweep and bias sweep panes, and
			// each of those branches calls a different init method on its presenter.
			stackPaneGraphics.getChildren().add(logTableView.getView());
			((LogTableViewPresenter)logTableView.getPresenter()).initFrequencySweepTable();
		}
		else if(expandedPane==comparatorControlView.getView())
		{
			// The comparator, test plan and DC bias views are shown as they are, with no init
			// call.
			stackPaneGraphics.getChildren().add(passAndFailTableView.getView());
		}
		else if(expandedPane==testPlanControlView.getView())
		{
			stackPaneGraphics.getChildren().add(testPlanView.getView());
		}
		else if(expandedPane==dcBiasControlView.getView())
		{
			stackPaneGraphics.getChildren().add(dcBiasView.getView());
		}
		else if(expandedPane==biasSweepControlView.getView())
		{
			stackPaneGraphics.getChildren().add(logTableView.getView());
			((LogTableViewPresenter)logTableView.getPresenter()).initBIASVoltageSweepTable();
		}
		else if(expandedPane==loggingControlelemagView.getView())
		{
			stackPaneGraphics.getChildren().add(logTable_elemagView.getView());
			((LogTableViewElemagPresenter)logTable_elemagView.getPresenter()).initLoggingTable();
		}
		else if(expandedPane==incrementalComparatorControlView.getView())
		{
			stackPaneGraphics.getChildren().add(incrementalPassFailTableView.getView());
			((IncrementalPassFailTablePresenter)incrementalPassFailTableView.getPresenter()).initMeasurementFunction();
		}
	}
	
	public void addToStackPaneGraphics(Node node)
	{
		// The overlay goes on top and the child at index 0, the base view, is blurred. If the area
		// was empty, the new node is itself at index 0 and gets the blur.
		stackPaneGraphics.getChildren().add(node);
		
		stackPaneGraphics.getChildren().get(0).setEffect(new GaussianBlur());
	}
	
	public void removeFromStackPaneGraphics()
	{
		// Only the child at index 1 is removed, so with several overlays each call removes the
		// oldest one. The blur is then cleared from index 0, and on an empty area nothing happens.
		if(stackPaneGraphics.getChildren().size()>1)
			stackPaneGraphics.getChildren().remove(1);

		if(stackPaneGraphics.getChildren().size()>0)
			stackPaneGraphics.getChildren().get(0).setEffect(null);
	}

	public boolean isMeasurementDisplay() {
		// True only while the measurement display control pane is expanded, and false when all
		// panes are collapsed.
		return accControlViews.getExpandedPane()==measDispControlView.getView();
	}

	public void setExternal_source(boolean externalSource)
	{
		// The pane is appended only when requested and absent, and removed only when not requested
		// and present. In every other case the panes stay as they are.
		if(!accControlViews.getPanes().contains(dcBiasControlView.getView()) && externalSource)
			accControlViews.getPanes().addAll((TitledPane) dcBiasControlView.getView());

		else if(accControlViews.getPanes().contains(dcBiasControlView.getView()) && !externalSource)
			accControlViews.getPanes().remove(dcBiasControlView.getView());

		// The presenter is registered on each call, whether the pane was added, removed or left
		// unchanged.
		eventBus.register(dcBiasControlView.getPresenter());
	}

	public static String getDeviceName()
	{
		return deviceName;
	}


	// pane gets collapsed if a new port is connected
	@Subscribe
    private void collapseAllPanes(ConnectedToSerialPortEvent event) {
		if(null != accControlViews.getExpandedPane())
		{
			// Collapsing fires the expanded-pane listener, which clears the graphics area.
			accControlViews.getExpandedPane().setExpanded(false);
		}
	}

	// save device name
	@Subscribe
    private void saveDeviceName(SetFirmwareEvent event) {
		// Because deviceName is static, later getDeviceName calls anywhere see this value.
		deviceName = event.getDevice();
	}
}
