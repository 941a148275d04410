package com.telratec.stmeter.app.misc;

import com.airhacks.afterburner.injection.Injector;
import com.airhacks.afterburner.views.FXMLView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.events.ChangeLanguageEvent;

import java.util.ResourceBundle;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;

/**
 * Enhanced view based on FXMLView.
 * Can be translated on the fly with ResourceBundle and provide windows on their own.
 */
public abstract class BaseView extends FXMLView {

    @Inject
    EventBus eventBus;

    protected Stage stage;
    protected Scene scene;
    protected String windowTitle = "";
    protected int windowHeight = 200;
    protected int windowWidth = 200;
    protected boolean resizeable = false;
    /**
     * Loaded once when the class is initialised and shared by every view; a missing bundle fails
     * class loading with MissingResourceException.
     */
    public static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");

    public BaseView() {
        // Injection must run first, because eventBus is only set by the injector and registering
        // would otherwise throw a NullPointerException.
        Injector.registerExistingAndInject(this);
        // Replaces the bundle inherited from FXMLView with the shared main bundle.
        this.bundle = RESOURCE_BUNDLE;
        eventBus.register(this);
    }

    /**
     * Creates a BaseView with the given bundle instead of the default bundle.
     *
     * @param bundle the bundle used for translation
     */
    public BaseView(ResourceBundle bundle) {
        Injector.registerExistingAndInject(this);
        this.bundle = bundle;
        eventBus.register(this);
    }

    /**
     * Overide this method to change the language of every depending view
     *
     * @param event the language change event
     */
    @Subscribe
    public void changeLanguage(ChangeLanguageEvent event) {

    }

    /**
     * Shows the current view in a window which can be modal.
     * With setting isModal to true, the parent window gets blocked.
     * The window provides a icon above the WindowBar and sets the title.
     *
     * @param isModal sets the window modal
     */
    public void openInWindow(boolean isModal) {
        // The window is built only on the first call. Later calls reuse it, so isModal, size and
        // title only take effect the first time.
        if (stage == null || scene == null) {
            if (stage == null)
                stage = new Stage();
            // getView() returns the same node each time, and a node can belong to only one scene.
            scene = new Scene(getView(), windowWidth, windowHeight);
            stage.getIcons().add(new Image(getClass().getResource("/images/icon.png").toExternalForm()));
            stage.setTitle(windowTitle);
            // initModality must be called before the stage is first shown, which is why it is
            // inside the first-build block.
            if (isModal)
                stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(resizeable);
            stage.setScene(scene);
        }
        stage.show();
    }

    /**
     * returns the Stage of this view
     *
     * @return the stage of this view, or null if it was never opened in a window
     */
    public Stage getStage() {
        return stage;
    }
}
