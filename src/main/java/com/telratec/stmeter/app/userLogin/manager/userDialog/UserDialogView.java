/*
 * Prepares the user dialog's presenter for a new user or for editing a named one. It then opens
 * the window with a localized title.
 */
package com.telratec.stmeter.app.userLogin.manager.userDialog;

import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.misc.BaseView;
import com.telratec.stmeter.events.ChangeLanguageEvent;

import java.util.ResourceBundle;

public class UserDialogView extends BaseView {

	public UserDialogView(){
		windowHeight=140;
		windowWidth=250;
		windowTitle = "New User";
	}

	public void openInWindow(boolean editMode, String userToEdit){
		// Sets windowTitle before super.openInWindow(true), so the window opens with the current
		// language.
		changeLang(new ChangeLanguageEvent());
		if(editMode){
			((UserDialogPresenter)getPresenter()).setEditMode(userToEdit);
		}
		else
			((UserDialogPresenter)getPresenter()).clear();
		super.openInWindow(true);
	}

	@Subscribe
	public void changeLang(ChangeLanguageEvent event) {

		ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");
		windowTitle = bundle.getString("login_mgr_new_user");

	}

}
