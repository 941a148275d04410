package com.telratec.stmeter.app.userLogin.login;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.userLogin.login.fail.LoginFailDialogView;
import com.telratec.stmeter.app.userLogin.login.success.LoginSuccessDialogView;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.ChangeUserEvent;
import com.telratec.stmeter.utils.UserDB;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

/**
 * presenter for LoginDialogView
 */
public class LoginDialogPresenter implements Initializable {

    @FXML
    Label lblUser;
    @FXML
    Label lblPassword;
    @FXML
    TextField txtUser;
    @FXML
    PasswordField txtPW;
    @FXML
    Button btnLogin;
    @FXML
    StackPane root;

    @Inject
    EventBus eventBus;
    @Inject
    LoginSuccessDialogView loginSuccessDialogView;
    @Inject
    LoginFailDialogView loginFailDialogView;

    /**
     * doLogin closes this connection after a successful login, so showLoginAgain replaces it.
     */
    UserDB db = new UserDB();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        eventBus.register(this);
        changeLang(new ChangeLanguageEvent());
    }

    /**
     * removes the blur and the overlaid result view, opens a new database connection,
     * makes the login button the default button while it is focused and clears all fields
     */
    public void showLoginAgain() {
        root.getChildren().get(0).setEffect(null);
        // Child 0 must be the login form, and the last child the result view added by doLogin.
        root.getChildren().remove(Iterables.getLast(root.getChildren()));
        // A new connection is needed because a successful login closed the previous one; a failed
        // login left it open, so it is closed first.
        db.closeConnection();
        db = new UserDB();
        // Enter triggers the login button only while it has focus.
        btnLogin.defaultButtonProperty().bind(btnLogin.focusedProperty());
        txtUser.setText("");
        txtPW.setText("");
    }

    /**
     * login function, shows the result view and sends a ChangeUserEvent if correct userdata is entered
     */
    @FXML
    private void doLogin() {
        // Moving focus to the user field lets the form be filled again after it returns.
        txtUser.requestFocus();
        root.getChildren().get(0).setEffect(new GaussianBlur());
        if (db.login(txtUser.getText(), txtPW.getText())) {
            root.getChildren().add(loginSuccessDialogView.getView());
            // The admin flag is read before closeConnection, which must stay after this call. A
            // failed login leaves the connection open.
            eventBus.post(new ChangeUserEvent(txtUser.getText(), db.getUserIsAdmin(txtUser.getText())));
            db.closeConnection();
        } else {
            root.getChildren().add(loginFailDialogView.getView());
        }
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        lblUser.setText(bundle.getString("user"));
        lblPassword.setText(bundle.getString("password"));
    }

}
