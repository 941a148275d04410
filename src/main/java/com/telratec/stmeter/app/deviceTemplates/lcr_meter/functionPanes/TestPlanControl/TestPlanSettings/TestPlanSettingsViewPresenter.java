/*
 * Edits the protocol settings of the test plan: header image path, auto-export folder and file
 * types, and whether user, date and time are shown. Values are stored and loaded only through the
 * event bus. On open it posts a LoadPropertiesEvent per key tagged with this class name, and the
 * answers arrive in receiveProperty, which fills the controls. Save posts one StorePropertiesEvent
 * per key, asks the control pane presenter to reload its protocol properties and closes the
 * window. Label and button texts come from the main view's resource bundle and are reapplied on
 * each ChangeLanguageEvent.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSettings;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanControlViewPresenter;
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

public class TestPlanSettingsViewPresenter implements Initializable {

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
    Button btnChooseHeaderImagePath;
    @FXML
    Button btnChooseAutoExportPath;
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
    TestPlanControlView testPlanControlView;
    /**
     * Not injected; initialize takes it from the injected control view's presenter.
     */
    TestPlanControlViewPresenter testPlanControlViewPresenter;
    @Inject
    TestPlanSettingsView testPlanSettingsView;

    public void initialize(URL url, ResourceBundle rb) {

        testPlanControlViewPresenter = (TestPlanControlViewPresenter) testPlanControlView.getPresenter();
        // Registration comes before init, so replies to the load requests that init posts can
        // reach receiveProperty.
        eventBus.register(this);
        init();
    }

    private void init() {
        btnCancel.setOnAction(event -> {
            testPlanSettingsView.getStage().close();
        });

        btnSave.setOnAction(event -> {
            // Check boxes are stored as the strings "true" or "false", matching what
            // receiveProperty compares against.
            eventBus.post(new StorePropertiesEvent("protocolHeaderPath", txtHeaderImagePath.getText()));
            eventBus.post(new StorePropertiesEvent("protocolAutoExportPath", txtAutoExportPath.getText()));
            eventBus.post(new StorePropertiesEvent("protocolAutoExport", String.valueOf(chbAutoExport.isSelected())));
            eventBus.post(new StorePropertiesEvent("protocolAutoExportPDF", String.valueOf(chbAutoExportPDF.isSelected())));
            eventBus.post(new StorePropertiesEvent("protocolAutoExportXLSX", String.valueOf(chbAutoExportXLSX.isSelected())));
            eventBus.post(new StorePropertiesEvent("protocolAutoExportCSV", String.valueOf(chbAutoExportCSV.isSelected())));
            eventBus.post(new StorePropertiesEvent("protocolShowDate", String.valueOf(chbShowDate.isSelected())));
            eventBus.post(new StorePropertiesEvent("protocolShowTime", String.valueOf(chbShowTime.isSelected())));
            eventBus.post(new StorePropertiesEvent("protocolShowUser", String.valueOf(chbShowUser.isSelected())));
            // The nine store events are posted before this call, so the control pane requests its
            // protocol properties after the new values have been posted.
            testPlanControlViewPresenter.requestProtocolProperties();
            testPlanSettingsView.getStage().close();
        });

        btnChooseHeaderImagePath.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            // With a path already set, the dialog opens in that file's folder, e.g.
            // /data/img/logo.png opens in /data/img; an empty field keeps the chooser default.
            if (!txtHeaderImagePath.getText().equals(""))
                fileChooser.setInitialDirectory(new File(txtHeaderImagePath.getText()).getParentFile());
            File file = fileChooser.showOpenDialog(testPlanSettingsView.getStage());
            // A cancelled dialog returns null and leaves the field unchanged.
            if (file != null)
                txtHeaderImagePath.setText(file.getPath());
        });

        btnChooseAutoExportPath.setOnAction(event -> {
            DirectoryChooser dirChooser = new DirectoryChooser();
            if (!txtAutoExportPath.getText().isEmpty())
                dirChooser.setInitialDirectory(new File(txtAutoExportPath.getText()));
            File file = dirChooser.showDialog(testPlanSettingsView.getStage());
            if (file != null)
                txtAutoExportPath.setText(file.getPath() + "/");
        });

        // One request per key; the order here does not matter since receiveProperty handles each
        // key on its own.
        requestProperty("protocolHeaderPath");
        requestProperty("protocolAutoExportPath");
        requestProperty("protocolAutoExport");
        requestProperty("protocolAutoExportPDF");
        requestProperty("protocolAutoExportXLSX");
        requestProperty("protocolAutoExportCSV");
        requestProperty("protocolShowDate");
        requestProperty("protocolShowTime");
        requestProperty("protocolShowUser");
        // Called directly once so the texts are set when the window opens, not only on a later
        // language change.
        changeLang(new ChangeLanguageEvent());
    }

    /**
     * The requester is this class's name, which receiveProperty uses to pick out the replies meant
     * for this presenter.
     */
    private void requestProperty(String property) {
        eventBus.post(new LoadPropertiesEvent(property, this.getClass().getName()));
    }

    @Subscribe
    public void receiveProperty(ReturnLoadedPropertiesEvent event) {
        if (event.requester == this.getClass().getName()) {
            // Check boxes are only ever ticked here, when the value is exactly "true"; any other
            // value leaves them as they are. The two path keys copy the value as is.
            if (event.key.equals("protocolShowUser") && event.value.equals("true")) {
                chbShowUser.setSelected(true);
            } else if (event.key.equals("protocolHeaderPath")) {
                txtHeaderImagePath.setText(event.value);
            } else if (event.key.equals("protocolShowTime") && event.value.equals("true")) {
                chbShowTime.setSelected(true);
            } else if (event.key.equals("protocolShowDate") && event.value.equals("true")) {
                chbShowDate.setSelected(true);
            } else if (event.key.equals("protocolAutoExportPath")) {
                txtAutoExportPath.setText(event.value);
            } else if (event.key.equals("protocolAutoExport") && event.value.equals("true")) {
                chbAutoExport.setSelected(true);
            } else if (event.key.equals("protocolAutoExportPDF") && event.value.equals("true")) {
                chbAutoExportPDF.setSelected(true);
            } else if (event.key.equals("protocolAutoExportXLSX") && event.value.equals("true")) {
                chbAutoExportXLSX.setSelected(true);
            } else if (event.key.equals("protocolAutoExportCSV") && event.value.equals("true")) {
                chbAutoExportCSV.setSelected(true);
            }
        }
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        // getBundle without a locale uses the JVM default locale; the single key choosePath labels
        // both chooser buttons.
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
        btnChooseHeaderImagePath.setText(bundle.getString("choosePath"));
        btnChooseAutoExportPath.setText(bundle.getString("choosePath"));
    }
}
