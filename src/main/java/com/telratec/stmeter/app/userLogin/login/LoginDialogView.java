/*
 * Login window, 250 wide and 140 high, whose fixed English title is replaced from the bundle when
 * a language change event arrives.
 */
package com.telratec.stmeter.app.userLogin.login;

import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.misc.BaseView;
import com.telratec.stmeter.events.ChangeLanguageEvent;

import java.util.ResourceBundle;

/**
 * View for the login function
 */
public class LoginDialogView extends BaseView {

    public LoginDialogView() {
        windowHeight = 140;
        windowWidth = 250;
        windowTitle = "User Login";
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        // BaseView.openInWindow applies windowTitle only when it first builds the stage, so an
        // already built window keeps its old title.
        windowTitle = bundle.getString("login_login");
    }
}
