package com.telratec.stmeter.app.deviceTemplates.milliohm;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.LogTableView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LogTable.LogTableViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.LoggingControl.LoggingControlView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDispControl.MeasDispControlView;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SetFirmwareEvent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

/**
 * Presenter for the milliohm device template. Each control pane in the accordion selects which
 * graphics view fills the stack pane.
 */
public class MilliohmPresenter implements Initializable {

    /**
     * Static, so every instance and getDeviceName() share it. It holds this default until a
     * SetFirmwareEvent overwrites it.
     */
    static String deviceName = "ST2515";

    @Inject
    protected EventBus eventBus;

    @Inject
    protected MeasDispControlView measDispControlView;

    @Inject
    protected MeasDispView measDispView;

    @Inject
    protected LoggingControlView loggingControlView;
    
    @Inject
    protected LogTableView logTableView;

    @FXML
    SplitPane splitPane;

    @FXML
    Accordion accControlViews;

    @FXML
    public StackPane stackPaneGraphics;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // An Accordion only holds TitledPanes, so both control views must have a TitledPane as
        // their root node.
        accControlViews.getPanes().addAll((TitledPane) measDispControlView.getView());
        accControlViews.getPanes().addAll((TitledPane) loggingControlView.getView());
        
        // listener which performs switch actions between Log Table and Measurement Graphics view
        accControlViews.expandedPaneProperty().addListener((observable, oldPane, newPane) -> switchGraphicViews(newPane));

        // register all instances
        eventBus.register(this);
        // The subpresenters are registered here so their @Subscribe methods receive the same
        // events as this presenter.
        eventBus.register(measDispControlView.getPresenter());
        eventBus.register(loggingControlView.getPresenter());
    }

    /**
     * Switches between Graphics views
     *
     * @param expandedPane the control pane that is now expanded
     */
    protected void switchGraphicViews(TitledPane expandedPane) {
        // clear whole stack pane
        stackPaneGraphics.getChildren().clear();
        // This compares node identity. When all panes are collapsed, newPane is null, neither
        // branch matches and the stack pane stays empty.
        if (expandedPane == measDispControlView.getView()) {
            // add measurement display graphics
            stackPaneGraphics.getChildren().add(measDispView.getView());
            // init the parameters dialog
            ((MeasDispViewPresenter)measDispView.getPresenter()).initGetParamtersDialog();
        } else if (expandedPane == loggingControlView.getView()) {
            // add Log table graphics
            stackPaneGraphics.getChildren().add(logTableView.getView());
            // init logging table
            ((LogTableViewPresenter)logTableView.getPresenter()).initLoggingTable();
        }
    }

    /**
     * Add view as second element of the stack pane
     *
     * @param node view to show in front of the actual graphics view in the stack pane
     */
    public void addToStackPaneGraphics(Node node) {
        // add view to panel
        stackPaneGraphics.getChildren().add(node);
        // add blur effect on graphics
        stackPaneGraphics.getChildren().get(0).setEffect(new GaussianBlur());
    }

    /**
     * Remove view from stack pane graphics
     */
    public void removeFromStackPaneGraphics() {
        // Only the overlay at index 1 is removed, so callers must not stack more than one overlay.
        if (stackPaneGraphics.getChildren().size() > 1) {
            // remove second element of stack pane if its present
            stackPaneGraphics.getChildren().remove(1);
        }
        // Index 0 is the graphics view, which gets its blur back off. An empty stack pane is left
        // untouched.
        if (stackPaneGraphics.getChildren().size() > 0) {
            // remove blur effect from element 0
            stackPaneGraphics.getChildren().get(0).setEffect(null);
        }
    }

    
    /**
     * False while all panes are collapsed or the logging pane is open.
     */
    public boolean isMeasurementDisplay(){
        return (accControlViews.getExpandedPane() == measDispControlView.getView());
    }
    
    public static String getDeviceName() {
        return deviceName;
    }

    @Subscribe
    private void collapseAllPanes(ConnectedToSerialPortEvent event) {

        // collapse the open pane on event
        if (null != accControlViews.getExpandedPane()) {
            // Collapsing the pane sets the accordion's expanded pane to null. The listener then
            // clears the graphics stack.
            accControlViews.getExpandedPane().setExpanded(false);
        }
    }

    @Subscribe
    private void saveDeviceName(SetFirmwareEvent event) {
        // Static, so the new name is visible to every later caller of getDeviceName().
        deviceName = event.getDevice();
    }
}
