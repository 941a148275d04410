/*
 * Runs the failed-login notice that LoginDialogPresenter lays over its blurred form. The OK button
 * asks that presenter to remove the overlay and reset the form, and the login window stays open
 * for another try.
 */
package com.telratec.stmeter.app.userLogin.login.fail;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.userLogin.login.LoginDialogPresenter;
import com.telratec.stmeter.app.userLogin.login.LoginDialogView;
import com.telratec.stmeter.events.ChangeLanguageEvent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import javax.inject.Inject;

/**
 * Presenter for LoginFailDialogView
 */
public class LoginFailDialogPresenter implements Initializable {

    @FXML
    Button btnOk;
    @FXML
    Label lblLoginFailed;
    @Inject
    LoginDialogView loginDialogView;
    @Inject
    EventBus eventBus;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The injected LoginDialogView's presenter owns the root that holds this overlay;
        // showLoginAgain removes that root's last child, which is this view, clears the blur and
        // empties both fields.
        btnOk.setOnAction((ActionEvent event) -> {
            ((LoginDialogPresenter) this.loginDialogView.getPresenter()).showLoginAgain();
        });
        // Sets the label text when the view is loaded and on each language change.
        eventBus.register(this);
        changeLang(new ChangeLanguageEvent());
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        // Called from initialize and from every language change event, so the message follows the
        // current default locale.
        lblLoginFailed.setText(bundle.getString("login_failed_msg"));
    }
}
