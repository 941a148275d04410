/*
 * Backs one form used both to create a user and to edit one. UserDialogView calls setEditMode to
 * load an existing user's name, password and admin flag, or clear to reset the fields, before
 * showing the window. Saving first requires both password fields to match, then edits the
 * remembered user or adds a new one whose name is not yet taken. On success it hides the window
 * and asks the user manager presenter to reload its list. editMode and userToEdit carry the choice
 * from setup to save.
 */
package com.telratec.stmeter.app.userLogin.manager.userDialog;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.userLogin.manager.UserManagerPresenter;
import com.telratec.stmeter.app.userLogin.manager.UserManagerView;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.utils.UserDB;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.inject.Inject;

public class UserDialogPresenter implements Initializable {

	@FXML
	TextField txtName;

	@FXML
	PasswordField pwPassword;

	@FXML
	PasswordField pwPasswordRep;

	@FXML
	Label lblRepPassword;

	@FXML
	Label lblName;

	@FXML
	Label lblPassword;

	@FXML
	Button btnSave;

	@FXML
	CheckBox chbAdmin;

	@Inject
	EventBus eventBus;

	@Inject
	UserManagerView userManagerView;

	UserDB db;

	/**
	 * Set by setEditMode, and reset by clear and after an edit is saved.
	 */
	boolean editMode = false;
	/**
	 * Keeps the original name so editUser can find the stored user even after txtName is changed.
	 */
	String userToEdit = "";

	@Override
	public void initialize(URL location, ResourceBundle rb) {

		eventBus.register(this);

		changeLang(new ChangeLanguageEvent());

	}

	public void setEditMode(String user){

		db = new UserDB();

		this.editMode=true;
		this.userToEdit = user;
		txtName.setText(user);
		// Filling both fields with the stored password lets an edit that leaves it unchanged pass
		// the match check.
		pwPassword.setText(db.getUserPW(user));
		pwPasswordRep.setText(db.getUserPW(user));
		chbAdmin.setSelected(db.getUserIsAdmin(user));

		// The "admin" name is locked so the account the manager refuses to delete keeps that name.
		if(user.equals("admin"))
			txtName.setEditable(false);
		else
			txtName.setEditable(true);

		db.closeConnection();

		changeLang(new ChangeLanguageEvent());

	}

	public void clear(){

		// Leaves edit mode, or saving a new user would overwrite the user edited last.
		editMode = false;
		userToEdit = "";
		chbAdmin.setSelected(false);
		txtName.setEditable(true);
		txtName.setText("");
		pwPassword.setText("");
		pwPasswordRep.setText("");

	}

	@FXML
	private void checkCredentials(){

		db = new UserDB();

		// On a mismatch nothing is saved and the window stays open for correction.
		if(!pwPassword.getText().equals(pwPasswordRep.getText())){

			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Password");
			alert.setHeaderText("Password repetition does not match.");
			alert.setContentText("Please check the password.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.getIcons().add(new Image(this.getClass().getResource("/images/icon.png").toExternalForm()));
			alert.showAndWait();
			db.closeConnection();

		}
		else{
			if(editMode){
				db.editUser(userToEdit, txtName.getText(), pwPassword.getText(), chbAdmin.isSelected());
				editMode = false;
			}
			else{
				// Only new users are checked against the existing names, using exact string
				// equality.
				if(!db.getAllUsers().contains(txtName.getText()))
					db.addUser(txtName.getText(), pwPassword.getText(), chbAdmin.isSelected());
				else{
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("User");
					alert.setHeaderText("User already exists.");
					alert.setContentText("Please choose an other user name.");
					Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
					stage.getIcons().add(new Image(this.getClass().getResource("/images/icon.png").toExternalForm()));
					alert.showAndWait();
					db.closeConnection();
					// Returns early so the window stays open and the list is not reloaded.
					return;
				}
			}
			// Hiding before reloading keeps the dialog from staying on screen while the manager
			// list refreshes.
			txtName.getParent().getScene().getWindow().hide();
			db.closeConnection();

			((UserManagerPresenter)userManagerView.getPresenter()).updateUserList();
		}

	}

	@Subscribe
	public void changeLang(ChangeLanguageEvent event) {

		ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");

		lblPassword.setText(bundle.getString("password"));
		lblRepPassword.setText(bundle.getString("rep_password"));
		btnSave.setText(bundle.getString("saveBtn"));

	}

}
