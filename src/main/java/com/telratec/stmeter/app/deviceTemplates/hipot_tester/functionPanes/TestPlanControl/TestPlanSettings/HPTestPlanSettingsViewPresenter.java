/*
 * Presenter for the test plan settings window. The window edits the protocol header image path,
 * the auto-export folder and file types, and whether date, time and user are shown. On initialize
 * it wires the buttons and posts one load request per key, tagged with this class name.
 * receiveProperty fills the matching controls from replies with that tag. Save posts a store event
 * for each key with the current control values, asks the test plan control presenter to request
 * protocol properties, and closes the window. Cancel only closes it. Labels come from the MainView
 * bundle at start and on each language change.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSettings;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.HPTestPlanControlViewPresenter;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.inject.Inject;

public class HPTestPlanSettingsViewPresenter implements Initializable {
    @FXML
    Button btnCancel;
    @FXML
    Button btnSave;
    @FXML
    CheckBox chbShowUser;
    @FXML
    CheckBox chbShowDate;
    @FXML
    CheckBox chbShowTime;
    @FXML
    CheckBox chbAutoExport;
    @FXML
    CheckBox chbAutoExportPDF;
    @FXML
    CheckBox chbAutoExportXLSX;
    @FXML
    CheckBox chbAutoExportCSV;
    @FXML
    Button btnChooseAutoExportPath;
    @FXML
    Button btnChooseHeaderImagePath;
    @FXML
    TextField txtHeaderImagePath;
    @FXML
    TextField txtAutoExportPath;
    @FXML
    Label lblAutoExport;
    @FXML
    Label lblAutoExpFolder;
    @FXML
    Label lblAutoExpFileType;
    @FXML
    Label lblHeaderImage;
    @FXML
    Label lblShowDate;
    @FXML
    Label lblShowTime;
    @FXML
    Label lblShowUser;


    @Inject
    EventBus eventBus;
    @Inject
    HPTestPlanControlView testPlanControlView;
    HPTestPlanControlViewPresenter testPlanControlViewPresenter;


    @Inject
    HPTestPlanSettingsView hpTestPlanSettingsView;

    public void initialize(URL url, ResourceBundle rb) {
        // Save uses this presenter to ask for a reload.
        testPlanControlViewPresenter = (HPTestPlanControlViewPresenter) testPlanControlView.getPresenter();
        // Registering before init means replies posted during the load requests can reach
        // receiveProperty.
        eventBus.register(this);
        init();
    }

    private void init() {

        // Closes without posting anything, so edits in the controls are not stored.
        btnCancel.setOnAction(e -> {
            hpTestPlanSettingsView.getStage().close();
        });


        btnSave.setOnAction(e -> {

            // Paths are stored as typed. Checkbox states are stored as "true" or "false" through
            // String.valueOf.
            eventBus.post(new StorePropertiesEvent("protocolHeaderPath", txtHeaderImagePath.getText()));
            eventBus.post(new StorePropertiesEvent("protocolAutoExportPath", txtAutoExportPath.getText()));
            eventBus.post(new StorePropertiesEvent("protocolAutoExport", String.valueOf(chbAutoExport.isSelected())));
            eventBus.post(new StorePropertiesEvent("protocolAutoExportPDF", String.valueOf(chbAutoExportPDF.isSelected())));
            eventBus.post(new StorePropertiesEvent("protocolAutoExportXLSX", String.valueOf(chbAutoExportXLSX.isSelected())));
            eventBus.post(new StorePropertiesEvent("protocolAutoExportCSV", String.valueOf(chbAutoExportCSV.isSelected())));

            eventBus.post(new StorePropertiesEvent("protocolShowDate", String.valueOf(chbShowDate.isSelected())));
            eventBus.post(new StorePropertiesEvent("protocolShowTime", String.valueOf(chbShowTime.isSelected())));
            eventBus.post(new StorePropertiesEvent("protocolShowUser", String.valueOf(chbShowUser.isSelected())));

            // Comes after all nine stores, so the reload is asked for once the new values have
            // been posted.
            testPlanControlViewPresenter.requestProtocolProperties();
            hpTestPlanSettingsView.getStage().close();
        });

        btnChooseHeaderImagePath.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();

            // With a path set, the chooser opens in that file's folder: "/img/logo.png" opens in
            // "/img". A bare file name has no parent, which leaves the default start folder.
            if (!txtHeaderImagePath.getText().equals("")) {
                fileChooser.setInitialDirectory(new File(txtHeaderImagePath.getText()).getParentFile());
            }

            File file = fileChooser.showOpenDialog(hpTestPlanSettingsView.getStage());
            // null when the dialog was cancelled
            if (file != null) {
                txtHeaderImagePath.setText(file.getPath());
            }
        });

        btnChooseAutoExportPath.setOnAction(e -> {
            DirectoryChooser dirChooser = new DirectoryChooser();

            // The saved path is itself the folder, so it is used directly and not its parent.
            if (!txtAutoExportPath.getText().isEmpty()) {
                dirChooser.setInitialDirectory(new File(txtAutoExportPath.getText()));
            }

            // Returns null when the dialog is cancelled, and the field then keeps its text.
            File file = dirChooser.showDialog(hpTestPlanSettingsView.getStage());
            // null when the dialog was cancelled
            if (file != null) {
                txtAutoExportPath.setText(file.getPath() + "/");
            }
        });

        // Each request is tagged with this class name. Answers come back through receiveProperty.
        requestProperty("protocolHeaderPath");
        requestProperty("protocolAutoExportPath");

        requestProperty("protocolAutoExport");
        requestProperty("protocolAutoExportPDF");
        requestProperty("protocolAutoExportXLSX");
        requestProperty("protocolAutoExportCSV");

        requestProperty("protocolShowDate");
        requestProperty("protocolShowTime");
        requestProperty("protocolShowUser");

        // Called directly with a fresh event so the labels are set before any language change is
        // posted.
        changeLang(new ChangeLanguageEvent());
    }

    /**
     * The requester tag is the fully qualified class name, which receiveProperty compares against.
     */
    private void requestProperty(String property) {
        eventBus.post(new LoadPropertiesEvent(property, this.getClass().getName()));
    }

    /**
     * The bus is shared, so replies for other requesters are ignored. Checkboxes are only ever
     * switched on here. A value other than "true", such as "false", matches no branch and leaves
     * the box as loaded. Path keys copy the value whatever it is, and unknown keys do nothing.
     */
    @Subscribe
    public void receiveProperty(ReturnLoadedPropertiesEvent event) {
        if (this.getClass().getName().equals(event.requester)) {
            if (event.key.equals("protocolShowUser") && event.value.equals("true")) {
                chbShowUser.setSelected(true);
            }
            else if (event.key.equals("protocolHeaderPath")) {
                txtHeaderImagePath.setText(event.value);
            }
            else if (event.key.equals("protocolShowTime") && event.value.equals("true")) {
                chbShowTime.setSelected(true);
            }
            else if (event.key.equals("protocolShowDate") && event.value.equals("true")) {
                chbShowDate.setSelected(true);
            }
            else if (event.key.equals("protocolAutoExportPath")) {
                txtAutoExportPath.setText(event.value);
            }
            else if (event.key.equals("protocolAutoExport") && event.value.equals("true")) {
                chbAutoExport.setSelected(true);
            }
            else if (event.key.equals("protocolAutoExportPDF") && event.value.equals("true")) {
                chbAutoExportPDF.setSelected(true);
            }
            else if (event.key.equals("protocolAutoExportXLSX") && event.value.equals("true")) {
                chbAutoExportXLSX.setSelected(true);
            }
            else if (event.key.equals("protocolAutoExportCSV") && event.value.equals("true")) {
                chbAutoExportCSV.setSelected(true);
            }
        }
    }

    /**
     * Reloads the bundle for the JVM default locale each time and relabels every label and button.
     */
    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        lblAutoExport.setText(bundle.getString("autoExp"));
        lblAutoExpFolder.setText(bundle.getString("autoExpFolder"));
        lblAutoExpFileType.setText(bundle.getString("autoExpFileTypes"));
        lblHeaderImage.setText(bundle.getString("headerImg"));
        lblShowDate.setText(bundle.getString("showDate"));
        lblShowTime.setText(bundle.getString("showTime"));
        lblShowUser.setText(bundle.getString("showUser"));
        btnSave.setText(bundle.getString("saveBtn"));
        btnCancel.setText(bundle.getString("cancelBtn"));

        // Both chooser buttons share the "choosePath" text.
        btnChooseHeaderImagePath.setText(bundle.getString("choosePath"));
        btnChooseAutoExportPath.setText(bundle.getString("choosePath"));
    }
}
