/*
 * Presenter for a dialog that picks HIGH, LOW or OPEN for each of eight channels of a device test
 * step. initialize registers on the event bus, fills the eight boxes from one shared list and
 * binds Set to saveToTestStep. Callers set editMode and stepToEdit before openInWindow, which
 * preloads the boxes and shows a modal stage. saveToTestStep joins the choices into one text,
 * hands it to the add-test dialog presenter and closes the stage that openInWindow stored.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.ChannelSelect;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPAddTestDialogView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPAddTestDialogViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestOnDeviceStep;
import com.telratec.stmeter.events.ChangeLanguageEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;

public class HPChannelSelectPresenter {

    /**
     * Boxes for channels CH1 to CH8. openInWindow reads them and saveToTestStep writes them in
     * this order.
     */
    @FXML
    ChoiceBox cmbCH1;
    @FXML
    ChoiceBox cmbCH2;
    @FXML
    ChoiceBox cmbCH3;
    @FXML
    ChoiceBox cmbCH4;
    @FXML
    ChoiceBox cmbCH5;
    @FXML
    ChoiceBox cmbCH6;
    @FXML
    ChoiceBox cmbCH7;
    @FXML
    ChoiceBox cmbCH8;

    @FXML
    Button btnSet;

    @Inject
    EventBus eventBus;

    @Inject
    HPTestPlanControlView hpTestPlanControlView;
    /**
     * Taken from the injected view in initialize.
     */
    HPTestPlanControlViewPresenter hpTestPlanControlViewPresenter;

    @Inject
    HPAddTestDialogView hpAddTestDialogView;
    /**
     * Looked up from the injected view on each save in saveToTestStep.
     */
    HPAddTestDialogViewPresenter hpAddTestDialogViewPresenter;

    @Inject
    HPChannelSelectView hpChannelSelectView;
    /**
     * Built on the first openInWindow and reused by later windows, because a JavaFX root node can
     * be the root of only one scene. A second new Scene on the same view would be rejected.
     */
    private Scene scene;
    /**
     * Set by openInWindow and closed by saveToTestStep, so a window must be open before Set is
     * pressed.
     */
    Stage stage;

    /**
     * Channels are preloaded only when edit mode is on and stepToEdit is an HPTestOnDeviceStep.
     */
    boolean editMode = false;
    TreeItem stepToEdit;

    /**
     * Runs once after FXML injection. Registering here lets changeLang receive language events.
     */
    @FXML
    public void initialize() {
        eventBus.register(this);
        hpTestPlanControlViewPresenter = (HPTestPlanControlViewPresenter) hpTestPlanControlView.getPresenter();

        // The eight boxes share this one list. Index 2 is OPEN, which each box selects below.
        ObservableList<String> channelModes = FXCollections.observableList(new ArrayList<String>(Arrays.asList("HIGH", "LOW", "OPEN")));

        cmbCH1.setItems(channelModes);
        cmbCH1.getSelectionModel().select(2);

        cmbCH2.setItems(channelModes);
        cmbCH2.getSelectionModel().select(2);

        cmbCH3.setItems(channelModes);
        cmbCH3.getSelectionModel().select(2);

        cmbCH4.setItems(channelModes);
        cmbCH4.getSelectionModel().select(2);

        cmbCH5.setItems(channelModes);
        cmbCH5.getSelectionModel().select(2);

        cmbCH6.setItems(channelModes);
        cmbCH6.getSelectionModel().select(2);

        cmbCH7.setItems(channelModes);
        cmbCH7.getSelectionModel().select(2);

        cmbCH8.setItems(channelModes);
        cmbCH8.getSelectionModel().select(2);

        btnSet.setOnAction(e -> saveToTestStep());
    }

    public void setStage(Stage stage){
        this.stage = stage;
    }

    /**
     * Each call makes a new stage but reuses the scene. show() does not block, so the stage is
     * returned while it is still open.
     */
    public Stage openInWindow() {
        Stage channelStage = new Stage();

        if (scene == null) {
            scene = new Scene(hpChannelSelectView.getView());
        }

        channelStage.setTitle("Device test step channels");
        channelStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));

        // The boxes show the channels of the step being edited, all OPEN for a new step.
        ChoiceBox[] boxes = {cmbCH1, cmbCH2, cmbCH3, cmbCH4, cmbCH5, cmbCH6, cmbCH7, cmbCH8};
        // Any other case leaves channel null, which sets every box to OPEN.
        TreeItem<String> channel = editMode && stepToEdit instanceof HPTestOnDeviceStep ? ((HPTestOnDeviceStep) stepToEdit).channel : null;
        for (int i = 0; i < boxes.length; i++) {
            // The step text must hold eight comma-separated pairs in CH order. For example,
            // "Channel: CH1=HIGH,CH2=LOW,…" loses its prefix and is split on commas; pair 0
            // "CH1=HIGH" split on "=" gives "HIGH". Fewer pairs would throw an index error.
            boxes[i].setValue(channel == null ? "OPEN" : channel.getValue().substring("Channel: ".length()).split(",")[i].split("=")[1]);
        }

        channelStage.setScene(scene);
        channelStage.setResizable(false);
        // JavaFX requires initModality before show(). It blocks input to the other windows of the
        // application.
        channelStage.initModality(Modality.APPLICATION_MODAL);
        channelStage.show();
        setStage(channelStage);

        return channelStage;
    }

    /**
     * Builds text such as "CH1=HIGH,CH2=OPEN,…,CH8=LOW", with no trailing comma. This is the comma
     * and equals layout that openInWindow splits.
     */
    private void saveToTestStep() {
        hpAddTestDialogViewPresenter = (HPAddTestDialogViewPresenter) hpAddTestDialogView.getPresenter();
        String channelString = "";

        channelString+="CH1="+cmbCH1.getValue()+",";
        channelString+="CH2="+cmbCH2.getValue()+",";
        channelString+="CH3="+cmbCH3.getValue()+",";
        channelString+="CH4="+cmbCH4.getValue()+",";
        channelString+="CH5="+cmbCH5.getValue()+",";
        channelString+="CH6="+cmbCH6.getValue()+",";
        channelString+="CH7="+cmbCH7.getValue()+",";
        channelString+="CH8="+cmbCH8.getValue();

        hpAddTestDialogViewPresenter.setChannels(channelString);

        stage.close();
    }

    /**
     * Only the Set button is relabelled. getBundle uses the JVM default locale.
     */
    @Subscribe
    public void changeLang(ChangeLanguageEvent event){
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        btnSet.setText(bundle.getString("set"));
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setEditStep(TreeItem stepToEdit){
        this.stepToEdit = stepToEdit;
    }
}
