/*
 * Control pane that switches the measurement display between automatic and manual triggering,
 * fires manual measurements and saves a PNG snapshot of the display. initialize wires the
 * listeners: selecting the automatic radio button disables the trigger button and starts
 * continuous fetching in the injected display's presenter, while any other selection stops it.
 * Collapsing the titled pane forces manual mode. The button box is enabled or disabled first from
 * the shared serial port handler's open flag and then by connect and disconnect events received
 * through @Subscribe methods. Save events write a snapshot only while the pane is expanded and
 * shown in a window.
 */
package com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDispControl;

import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispView;
import com.telratec.stmeter.app.deviceTemplates.milliohm.functionPanes.MeasDisp.MeasDispViewPresenter;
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

    /**
     * Its presenter is cast to MeasDispViewPresenter and cached in initialize, so every later call
     * goes through that cached reference.
     */
    @Inject
    MeasDispView measDispView;

    MeasDispViewPresenter measDispViewPresenter;

    /**
     * Obtained once with getInstance(0); its serialPortOpen flag gates the button box, and its
     * values are reset before each manual trigger.
     */
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        this.measDispViewPresenter = (MeasDispViewPresenter) this.measDispView.getPresenter();

        // Any toggle other than rbtnAutomatic, including null when nothing is selected, takes the
        // manual branch: the trigger button is enabled and fetching is stopped.
        this.tglTriggerMod.selectedToggleProperty().addListener((ov, toggle, new_toggle) -> {
            if (new_toggle == rbtnAutomatic) {
                this.btnTrigger.setDisable(true);
                this.measDispViewPresenter.startFetchValues();
            } else {
                this.btnTrigger.setDisable(false);
                this.measDispViewPresenter.stopFetchValues();
            }
        });

        this.btnSync.setGraphic(new ImageView(
                new Image(this.getClass().getResourceAsStream("/images/synchron.png"))));

        this.btnTrigger.setGraphic(new ImageView(
                new Image(this.getClass().getResourceAsStream("/images/trigger.png"))));

        // Pressing Enter on the focused trigger button runs the same path as a click.
        this.btnTrigger.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ENTER) {
                    handleTriggerBtn();
                }
            }
        });

        // selects manual trigger if titledPane is collapsed
        this.titledPane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> {
            // Setting rbtnManual fires the toggle listener above, which stops automatic fetching
            // and re-enables the trigger button.
            if (!isNowExpanded) {
                this.rbtnManual.setSelected(true);
            }
        });

        // The check runs on a later FX pulse, after initialize returns; if the port is closed
        // then, the whole button box stays disabled until a ConnectedToSerialPortEvent arrives.
        Platform.runLater(() -> {
            if (!this.spHandler.serialPortOpen) {
                this.btnBox.setDisable(true);
            }
        });
    }

    /**
     * Delegates to initGetParamtersDialog on the cached display presenter.
     */
    @FXML
    public void handleGetParameters() {
        this.measDispViewPresenter.initGetParamtersDialog();
    }

    /**
     * The order matters: stale handler values are cleared and the wait multiplicator refreshed
     * before fetchValues runs, so a single trigger reads with current settings.
     */
    @FXML
    public void handleTriggerBtn() {

        // reset the serial port handler's values
        this.spHandler.resetValues();

        // re-read the wait multiplicator if it was changed
        if (this.measDispViewPresenter.waitMultiplicatorChanged) this.measDispViewPresenter.getWaitMultiplicator();

        // fetch the values
        this.measDispViewPresenter.fetchValues();
    }

    @Subscribe
    public void handleSaveEvent(SaveEvent saveEvent) {
        // A collapsed pane, or one not placed in a window, ignores the save event.
        if (this.titledPane.isExpanded() && (this.titledPane.getScene().getWindow() != null)) {
            // snapshot the measurement display and save it as PNG
            WritableImage image = this.measDispView.getView().snapshot(new SnapshotParameters(), null);

            FileChooser fileChooser = new FileChooser();

            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PNG (*.png)", "*.png");
            fileChooser.getExtensionFilters().add(extFilter);

            fileChooser.setTitle("Save Measurement Display");
            fileChooser.setInitialFileName("measurement_display");

            // Returns null when the dialog is cancelled, in which case nothing is written.
            File file = fileChooser.showSaveDialog(new Stage());

            try {
                if (file != null) {
                    ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
                }
            } catch (IOException e) {
                // On a write failure the stack trace is printed and an error alert names the
                // chosen file.
                e.printStackTrace();
                new Alert(Alert.AlertType.ERROR, file + ": " + e.getMessage()).show();
            }

        }
    }

    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        System.out.println("Connected!");
        // Re-enables the box disabled in initialize or by an earlier disconnect event.
        this.btnBox.setDisable(false);
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        System.out.println("Not Connected!");
        // Disables the whole button box while no port is connected.
        this.btnBox.setDisable(true);
    }
}
