/*
 * Drives the activation dialog: it checks a stored key on startup, validates a customer name and
 * licence key on Activate, and writes a machine-bound key to config/config.properties. Results
 * appear as a message box stacked over the blurred, disabled form in stackP. The OK button on the
 * success box closes the window, while the OK buttons on the failure and empty-name boxes restore
 * the form. The presenter registers itself on the injected EventBus and posts StorePropertiesEvent
 * and ActivationSuccessfullEvent after activation. It also shows success when a
 * ReturnLoadedPropertiesEvent addressed to it carries a valid key.
 */
package com.telratec.stmeter.app.licence;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.events.ActivationSuccessfullEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.KeyDB;
import com.telratec.stmeter.utils.LicenceUitls;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.inject.Inject;

public class LicencePresenter implements Initializable {

    @FXML
    private Button btnActivate;

    @FXML
    private Button btnCancel;

    @FXML
    private TextField txtCustomer;

    @FXML
    private TextField txtKey;

    @FXML
    private StackPane stackP;

    @FXML
    private GridPane gridP;

    KeyDB keyDB = new KeyDB();

    @Inject
    EventBus eventBus;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Registration comes first so that receivePropertie can receive events for the rest of the
        // presenter's life.
        this.eventBus.register(this);

        Properties properties = new Properties();

        try {
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"));
            properties.load(stream);

            // A stored key that checkLicence accepts shows the success overlay at once, so an
            // already activated install sees the message over the form.
            if (LicenceUitls.checkLicence(properties.getProperty("key"))) {
                this.success();
            }

            stream.close();
        } catch (IOException ex) {
            // A missing or unreadable file is only logged; the form stays usable.
            ex.printStackTrace();
        }

    }

    @FXML
    private void handleActivate() {

        // Stays null when the first key check succeeds, which the condition below allows for.
        ArrayList<String> keys = null;

        // An empty customer name stops activation before any key lookup.
        if (this.txtCustomer.getText().isEmpty()) {
            this.customerNameEmpty();
            return;
        }

        if (!keyDB.isKeyinOnlineDB(this.txtKey.getText())) {

            // Fetched only after the first check rejects the key, for the membership test below.
            keys = keyDB.changeToLocalDBAndGetKeys();
            System.out.println("Changed to local DB...");
        }

        // Activation fails only when isKeyinOnlineDB rejects the key on this second call and keys
        // is null or lacks it.
        if (!keyDB.isKeyinOnlineDB(this.txtKey.getText()) && (keys == null || !keys.contains(this.txtKey.getText()))) {
            this.fail();

        } else {

            Properties properties = new Properties();

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");

                // The saved key is an MD5 digest of the motherboard serial, not the entered key,
                // so the stored value is tied to this machine.
                byte[] hash = md.digest(LicenceUitls.getMotherboardSN().getBytes(StandardCharsets.UTF_8));

                StringBuilder sb = new StringBuilder(2 * hash.length);
                // Each byte is masked to 0–255 and printed as two hex digits, e.g. byte -1 becomes
                // "ff"; the 16-byte digest yields 32 characters.
                for (byte b : hash) {
                    sb.append(String.format("%02x", b & 0xff));
                }

                // The existing file is loaded first so that its other entries are written back
                // together with the new key.
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream("config/config.properties"));
                properties.load(stream);
                System.out.println("Activation - properties loaded!");
                properties.setProperty("key", sb.toString());

                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream("config/config.properties"));
                properties.store(out, "");
                // Other listeners receive the new key through the bus as well as through the file.
                this.eventBus.post(new StorePropertiesEvent("key", sb.toString()));
                System.out.println("Activation - properties saved!");

                stream.close();

            } catch (IOException | NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }

            // Reached after the try block whether or not the properties write succeeded.
            this.success();

            // Sends the entered key and customer name through keyDB after the success overlay is
            // shown.
            this.keyDB.setCustomerDataAPI(this.txtKey.getText(), this.txtCustomer.getText());

            this.eventBus.post(new ActivationSuccessfullEvent());
        }
    }

    @FXML
    private void handleCancel() {
        // Closes the window that holds the activate button, which is the dialog itself.
        Stage stage = (Stage) this.btnActivate.getScene().getWindow();
        stage.close();
    }

    /* Gets executed when field customer name is empty */
    public void customerNameEmpty() {
        VBox success = new VBox();
        success.setAlignment(Pos.CENTER);
        success.setSpacing(5);

        Button btnOK = new Button("OK");

        btnOK.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                LicencePresenter.this.gridP.setEffect(null);
                // remove(1) takes out the child at index 1, so it removes this box only if stackP
                // held one child before the box was added.
                LicencePresenter.this.stackP.getChildren().remove(1);
                LicencePresenter.this.gridP.setDisable(false);
            }

        });

        Label lblSuccess;
        // English text appears only when the default locale string is exactly "en"; a locale such
        // as en_US gets the German text.
        if (Locale.getDefault().toString().equals("en")) {
            lblSuccess = new Label("Customer name is empty!");
        } else {
            lblSuccess = new Label("Feld Kundenname ist leer!");
        }
        lblSuccess.setStyle("-fx-text-fill: red;");

        success.getChildren().add(lblSuccess);
        success.getChildren().add(btnOK);

        // Blurring and disabling the form blocks input until OK restores it.
        this.gridP.setEffect(new GaussianBlur());
        this.gridP.setDisable(true);
        this.stackP.getChildren().add(success);
    }

    /* Gets executed on sucessfull activation */
    public void success() {
        VBox success = new VBox();
        success.setAlignment(Pos.CENTER);
        success.setSpacing(5);

        Button OK = new Button("OK");

        OK.setOnAction(event -> {
            // OK on success closes the dialog instead of restoring the form.
            Stage stage = (Stage) this.btnActivate.getScene().getWindow();
            stage.close();
        });

        Label lblSuccess;
        if (Locale.getDefault().toString().equals("en")) {
            lblSuccess = new Label("Activation successfull!");
        } else {
            lblSuccess = new Label("Aktivierung erfolgreich!");
        }
        lblSuccess.setStyle("-fx-text-fill: green;");

        success.getChildren().add(lblSuccess);
        success.getChildren().add(OK);

        this.gridP.setEffect(new GaussianBlur());
        this.gridP.setDisable(true);
        this.stackP.getChildren().add(success);
    }

    /* Gets executed on failed activation */
    public void fail() {
        VBox fail = new VBox();
        fail.setAlignment(Pos.CENTER);
        fail.setSpacing(5);

        Button ok = new Button("OK");

        ok.setOnAction(event -> {
            this.gridP.setEffect(null);
            // The same index rule as in the empty-name box applies: the overlay must be the second
            // child.
            this.stackP.getChildren().remove(1);
            this.gridP.setDisable(false);
        });

        Label lblFail;
        if (Locale.getDefault().toString().equals("en")) {
            lblFail = new Label("Activation failed!");
        } else {
            lblFail = new Label("Aktivierung fehlgeschlagen!");
        }
        lblFail.setStyle("-fx-text-fill: red;");

        fail.getChildren().add(lblFail);
        fail.getChildren().add(ok);

        this.gridP.setEffect(new GaussianBlur());
        this.gridP.setDisable(true);
        this.stackP.getChildren().add(fail);
    }

    @Subscribe
    private void receivePropertie(ReturnLoadedPropertiesEvent event) {
        // The requester must equal this class's toString, e.g. "class
        // com.telratec.stmeter.app.licence.LicencePresenter", so replies meant for other
        // requesters are ignored.
        if (event.requester.equals(this.getClass().toString()) && LicenceUitls.checkLicence(event.value)) {
            success();
        }
    }

}
