/*
 * Lists the stored user names and lets them be added, edited or deleted. New and edit open the
 * injected UserDialogView, while delete goes straight to UserDB and refuses the name "admin". Each
 * database access opens its own UserDB and closes it afterwards, and the list is reloaded after a
 * delete. Labels come from the MainView resource bundle at start and again on each
 * ChangeLanguageEvent posted to the event bus.
 */
package com.telratec.stmeter.app.userLogin.manager;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.userLogin.manager.userDialog.UserDialogView;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.utils.UserDB;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.inject.Inject;

public class UserManagerPresenter implements Initializable {

	@FXML
	ListView lstUsers;

	@FXML
	Button btnNewUser;

	@FXML
	Button btnEditUser;

	@FXML
	Button btnDeleteUser;

	@FXML
	Label lblUser;

	@Inject
	EventBus eventBus;

	@Inject
	UserDialogView userDialogView;

	UserDB db;


	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// Registering here lets changeLang receive ChangeLanguageEvent posts from the shared bus.
		eventBus.register(this);

		updateUserList();

		// The freshly loaded list has no selection yet, so both buttons start disabled.
		btnDeleteUser.setDisable(true);
		btnEditUser.setDisable(true);

		// Edit and delete act on the selected user, so they are enabled only while one is selected.
		lstUsers.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {

			btnDeleteUser.setDisable(newSelection==null);
			btnEditUser.setDisable(newSelection==null);

		});

		// Calling the handler directly gives the labels text before any event is posted.
		changeLang(new ChangeLanguageEvent());

	}

	@FXML
	private void newUser(){
		// Passing false makes the dialog clear its fields, so the empty name is not used.
		userDialogView.openInWindow(false, "");
	}

	@FXML
	private void editUser(){
	userDialogView.openInWindow(true, (String) lstUsers.getSelectionModel().getSelectedItem());
	}

	@FXML
	private void deleteUser(){
		// With the constant first, a null selection compares false instead of throwing.
		if("admin".equals(lstUsers.getSelectionModel().getSelectedItem())){

			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Delete User");
			alert.setHeaderText("Administrator can not be deleted.");
			alert.setContentText("Administrator account must retained for user management.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.getIcons().add(new Image(this.getClass().getResource("/images/icon.png").toExternalForm()));
			alert.showAndWait();

		}
		else{
		db = new UserDB();
		db.deleteUser((String) lstUsers.getSelectionModel().getSelectedItem());
		db.closeConnection();}
		// Runs on both branches, so the list is reloaded even after the admin refusal.
		updateUserList();
	}

	/**
	 * Public so the dialog presenter can refresh this list after it saves a user.
	 */
	public void updateUserList(){
		db = new UserDB();
		lstUsers.setItems(FXCollections.observableArrayList(db.getAllUsers()));
		db.closeConnection();
	}

	@Subscribe
	public void changeLang(ChangeLanguageEvent event) {

		ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");

		lblUser.setText(bundle.getString("user"));
		btnNewUser.setText(bundle.getString("login_mgr_new_user"));
		btnDeleteUser.setText(bundle.getString("login_mgr_delete_user"));
		btnEditUser.setText(bundle.getString("login_mgr_edit_user"));

	}


}
