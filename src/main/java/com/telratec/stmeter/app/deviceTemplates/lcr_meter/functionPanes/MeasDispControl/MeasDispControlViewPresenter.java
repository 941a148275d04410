/*
 * Runs the trigger panel for the measurement display and drives the display's presenter, which it
 * gets from the injected MeasDispView. Selecting automatic mode disables the trigger button and
 * starts continuous fetching. Selecting manual mode stops fetching and enables the button, where
 * each press or Enter key asks for a single fetch. Collapsing the pane switches back to manual.
 * The button box follows the serial connection state: it is checked once after initialization and
 * then updated by the connection events. A save event writes a PNG snapshot of the display while
 * this pane is expanded.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDispControl;

import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.MeasDisp.MeasDispViewPresenter;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.inject.Inject;

public class MeasDispControlViewPresenter implements Initializable {

    @FXML
    Button btnTrigger;

    @FXML
    RadioButton rbtnAutomatic;

    @FXML
    RadioButton rbtnManual;

    @FXML
    ToggleGroup tglTriggerMod;

    @FXML
    Button btnSync;

    @FXML
    TitledPane titledPane;

    @FXML
    VBox btnBox;

    @Inject
    MeasDispView measDispView;

    MeasDispViewPresenter measDispViewPresenter;

    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

    /**
     * Sets up the trigger mode listener, button graphics, key handling and the initial enabled state.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The display presenter must be fetched here, before the listeners below can call it.
        this.measDispViewPresenter = (MeasDispViewPresenter) measDispView.getPresenter();

        // Any toggle other than automatic goes to the else branch, including a null new toggle
        // when nothing is selected, so fetching stops whenever automatic is left.
        tglTriggerMod.selectedToggleProperty().addListener((ov, toggle, newToggle) -> {
            if (newToggle == rbtnAutomatic) {
                btnTrigger.setDisable(true);
                measDispViewPresenter.startFetchValues();
            } else {
                btnTrigger.setDisable(false);
                measDispViewPresenter.stopFetchValues();
            }
        });

        // Both images are loaded from the classpath, so these resource paths must exist there.
        this.btnSync.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/synchron.png"))));
        this.btnTrigger.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/trigger.png"))));


        //TRIGGER
        btnTrigger.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Only ENTER starts a trigger; all other keys are ignored.
                if (event.getCode() == KeyCode.ENTER) {
                    handleTriggerBtn();
                }
            }
        });

        // Selecting manual runs the toggle listener above, so collapsing the pane stops automatic
        // fetching.
        titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
            if (!isNowExpanded) {
                rbtnManual.setSelected(true);
            }
        });

        // The port check is deferred with runLater, so the box starts disabled if the port is not
        // open at that point.
        Platform.runLater(
                () -> {
                    if (!spHandler.serialPortOpen) {
                        btnBox.setDisable(true);
                    }
                }
        );

    }

    @FXML
    public void handleGetParameters() {
        measDispViewPresenter.initGetParamtersDialog();
    }

    @FXML
    public void handleTriggerBtn() {

        // Old values are cleared first so this fetch does not mix with earlier readings; the wait
        // multiplier is read again only when it is flagged as changed.
        spHandler.resetValues();
        if (measDispViewPresenter.waitMultiplicatorChanged) {
            measDispViewPresenter.getWaitMultiplicator();
        }
        measDispViewPresenter.fetchValues();

    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // Only an expanded pane that sits in a window responds, so a collapsed panel ignores a
        // global save.
        if (titledPane.isExpanded() && titledPane.getScene().getWindow() != null) {

            // The snapshot is taken before the dialog opens, so the image shows the display as it
            // was when the save was requested.
            WritableImage image = measDispView.getView().snapshot(new SnapshotParameters(), null);

            FileChooser fileChooser = new FileChooser();

            //Set extension filter for PNG files
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PNG (*.png)", "*.png");
            fileChooser.getExtensionFilters().add(extFilter);
            fileChooser.setTitle("Save Measurement Display");
            fileChooser.setInitialFileName("measurement_display");

            //Show save file dialog
            File file = fileChooser.showSaveDialog(new Stage());

            try {
                // showSaveDialog returns null when the user cancels, and nothing is written in
                // that case.
                if (file != null) {
                    // SwingFXUtils converts the FX image to a BufferedImage, because ImageIO can
                    // only write that type.
                    ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The error is printed and also shown to the user with the target path and the
                // exception message.
                new Alert(Alert.AlertType.ERROR, file + ": " + e.getMessage()).show();
            }

        }
    }


    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        System.out.println("Connected!");
        // Re-enables the trigger and sync buttons once the port is connected.
        btnBox.setDisable(false);
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        System.out.println("Not Connected!");
        btnBox.setDisable(true);
    }

}
