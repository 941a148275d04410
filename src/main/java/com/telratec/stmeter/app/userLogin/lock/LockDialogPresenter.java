/*
 * Runs the lock/unlock confirmation dialog. On load it registers on the event bus and fills the
 * button and message texts from the language bundle. Before each showing, setLblMessage picks the
 * question from the shared appLocked flag. toggleLock hands the switch to the main presenter's
 * toggleLock and then hides the window, while closeWindow only hides it.
 */
package com.telratec.stmeter.app.userLogin.lock;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.app.main.MainView;
import com.telratec.stmeter.events.ChangeLanguageEvent;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import javax.inject.Inject;

/**
 * presenter for the LockDialogView
 */
public class LockDialogPresenter implements Initializable {

    @FXML
    Label lblMessage;
    @FXML
    Button btnYes;
    @FXML
    Button btnNo;

    @Inject
    EventBus eventBus;
    @Inject
    MainView mainView;
    @Inject
    AtomicBoolean appLocked;

    /**
     * English defaults, used only until changeLang overwrites both messages during initialize.
     */
    String unlockMsg = "Unlock the Application?";
    String lockMsg = "Lock the Application?";

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Registering first lets later language events reach this presenter; the direct call below
        // applies the current bundle at once.
        eventBus.register(this);
        changeLang(new ChangeLanguageEvent());
    }

    /**
     * sets the displayed text of the view depending on the current locking status
     */
    public void setLblMessage() {
        // Reads the flag at call time, so this must run before each showing: when the flag is true
        // the dialog offers to unlock, otherwise to lock.
        if (appLocked.get())
            lblMessage.setText(unlockMsg);
        else
            lblMessage.setText(lockMsg);
    }

    /**
     * toggles the locking of the application and calls closeWindow()
     */
    @FXML
    private void toggleLock() {
        ((MainPresenter) mainView.getPresenter()).toggleLock();
        closeWindow();
    }

    /**
     * hides the dialog window
     */
    @FXML
    private void closeWindow() {
        // Any node in the dialog leads to its window; the label is used here.
        lblMessage.getScene().getWindow().hide();
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        // A language change only updates the stored messages, so the label shows the new text the
        // next time setLblMessage runs.
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        unlockMsg = bundle.getString("lock_unlock_msg");
        lockMsg = bundle.getString("lock_lock_msg");
        btnNo.setText(bundle.getString("no"));
        btnYes.setText(bundle.getString("yes"));
    }
}
