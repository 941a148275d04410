package com.telratec.stmeter.app.userLogin.login.success;

import com.airhacks.afterburner.views.FXMLView;

/**
 * View to tell the user he logged in successfully
 */
public class LoginSuccessDialogView extends FXMLView {

}
