/*
 * Sizes the user manager window at 400 by 400 and gives its title.
 */
package com.telratec.stmeter.app.userLogin.manager;

import com.telratec.stmeter.app.misc.BaseView;

public class UserManagerView extends BaseView {


	public UserManagerView(){
		windowHeight=400;
		windowWidth=400;
		windowTitle = "User Manager";
	}


}
