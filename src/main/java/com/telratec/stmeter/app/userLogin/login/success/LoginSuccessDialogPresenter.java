/*
 * Runs the success notice that LoginDialogPresenter lays over its blurred form after a valid
 * login. The OK button closes the login window and then resets the form through that presenter, so
 * the window is clean the next time it opens.
 */
package com.telratec.stmeter.app.userLogin.login.success;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.userLogin.login.LoginDialogPresenter;
import com.telratec.stmeter.app.userLogin.login.LoginDialogView;
import com.telratec.stmeter.events.ChangeLanguageEvent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import javax.inject.Inject;

/**
 * Presenter for LoginSuccessDialogView
 */
public class LoginSuccessDialogPresenter implements Initializable {

    @FXML
    Button btnOk;
    @FXML
    Label lblLoginSuccessfull;
    @Inject
    LoginDialogView loginDialogView;
    @Inject
    EventBus eventBus;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        btnOk.setOnAction((event) -> {
            // The overlay sits inside the login window, so this hides that window. After that,
            // showLoginAgain removes the overlay, clears the blur, opens a fresh UserDB connection
            // and empties both fields.
            btnOk.getParent().getScene().getWindow().hide();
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
        lblLoginSuccessfull.setText(bundle.getString("login_successfull_msg"));
    }
}
