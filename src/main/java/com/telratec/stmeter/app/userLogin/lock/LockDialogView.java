/*
 * Lock confirmation window, 200 wide and 100 high, that always opens modal and takes its title
 * from the language bundle.
 */
package com.telratec.stmeter.app.userLogin.lock;

import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.misc.BaseView;
import com.telratec.stmeter.events.ChangeLanguageEvent;

import java.util.ResourceBundle;

/**
 * view to ask for unlocking or locking the application
 */
public class LockDialogView extends BaseView {

    public LockDialogView() {
        windowHeight = 100;
        windowWidth = 200;
        // The BaseView constructor has already set bundle, so the title comes from the shared
        // default bundle.
        windowTitle = bundle.getString("lock");
    }

    public void openInWindow() {
        ((LockDialogPresenter) getPresenter()).setLblMessage();
        // Refreshes the question from the current lock state first, so it matches whether the app
        // is locked or unlocked.
        super.openInWindow(true);
    }

    @Subscribe
    public void changeLang(ChangeLanguageEvent event) {
        ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
        windowTitle = bundle.getString("lock");
    }
}
