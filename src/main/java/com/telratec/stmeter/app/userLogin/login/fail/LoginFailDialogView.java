package com.telratec.stmeter.app.userLogin.login.fail;

import com.airhacks.afterburner.views.FXMLView;

/**
 * View to tell the user the login failed
 */
public class LoginFailDialogView extends FXMLView {

}
