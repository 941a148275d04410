/*
 * Confirmation alert that runs as soon as it is constructed: the constructor injects dependencies,
 * sets the texts, icon and two buttons, then blocks in showAndWait. Choosing "To activation" opens
 * the injected licence view in a window; any other result ends the application.
 */
package com.telratec.stmeter.app.error.noLicence;

import com.airhacks.afterburner.injection.Injector;
import com.telratec.stmeter.app.licence.LicenceView;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.inject.Inject;

public class NoLicence extends Alert {

    @Inject
    LicenceView licenceView;

    public NoLicence() {
        super(AlertType.CONFIRMATION);
        // Must run before showAndWait so that licenceView is set when the activation button is
        // chosen.
        Injector.registerExistingAndInject(this);
        this.setTitle("Not activated");
        this.setHeaderText("Needs activation");
        this.setContentText("ST\u00AEMeter Plus is not activated. Please activate the product to proceed");

        Stage alertStage = (Stage) this.getDialogPane().getScene().getWindow();
        alertStage.getIcons().add(new Image(this.getClass().getResource("/images/icon.png").toExternalForm()));

        ButtonType btnToActivation = new ButtonType("To activation");
        ButtonType btnCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        this.getButtonTypes().setAll(
                btnToActivation,
                btnCancel
        );

        Optional<ButtonType> result = this.showAndWait();
        if (result.get() == btnToActivation) {
            this.licenceView.openInWindow(true);
        } else {
            // Cancel, or closing the dialog, which maps to the CANCEL_CLOSE button, ends the JVM
            // with status 0.
            System.exit(0);
        }
    }
}
