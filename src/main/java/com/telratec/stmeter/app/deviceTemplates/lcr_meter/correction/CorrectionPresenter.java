/*
 * Drives the LCR meter's correction settings panel: each control's handler sends a text command
 * through one serial port handler and posts a StorePropertiesEvent with the control's key and
 * value. On initialize the presenter registers on the event bus, wires the handlers, then asks for
 * saved values with LoadPropertiesEvent tagged with its class name. Replies come back through
 * receiveProperty, which restores the controls. Label and button texts are filled from the
 * MainView resource bundle at start and again on each ChangeLanguageEvent.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.correction;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.events.ChangeLanguageEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.events.StorePropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import javax.inject.Inject;

public class CorrectionPresenter implements Initializable {

	@FXML
	ComboBox cmbCableLength;
	@FXML
	ChoiceBox cmbChannelMode;
	@FXML
	CheckBox chbOpenCorr;
	@FXML
	Button btnStartOpenCorr;
	@FXML
	CheckBox chbShortCorr;
	@FXML
	Button btnStartShortCorr;

	@FXML
	Label lblCableLength;
	@FXML
	Label lblChannelMode;
	@FXML
	Label lblOpenCorr;
	@FXML
	Label lblShortCorr;

	@Inject
	EventBus eventBus;
	/**
	 * All commands from this panel go through this single handler, fetched once when the presenter
	 * is built.
	 */
	private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Registration comes first so that replies to the property requests below can reach
		// receiveProperty; Guava's EventBus delivers on the posting thread, so replies may arrive
		// while requestProperty is still running.
		eventBus.register(this);

		cmbCableLength.getItems().addAll("0M", "1M", "2M", "4M");
		// Handlers are attached before saved values are restored. Restoring the choice value fires
		// onAction, which resends the command and stores the value again; the combo box, not yet
		// shown, fires none on setValue, so receiveProperty fires its action.
		cmbCableLength.setOnAction(e -> {
			spHandler.sendSerialPort("CORR:LENG " + cmbCableLength.getValue().toString());
			eventBus.post(new StorePropertiesEvent("cmbCableLength", cmbCableLength.getValue().toString()));
		});

		cmbChannelMode.setOnAction(e -> {
			// Any value other than SINGLE, including MULTI, selects multi mode.
			if (cmbChannelMode.getValue().toString().equals("SINGLE"))
				spHandler.sendSerialPort("CORR:MEST SING");
			else
				spHandler.sendSerialPort("CORR:MEST MULT");
			eventBus.post(new StorePropertiesEvent("cmbChannelMode", cmbChannelMode.getValue().toString()));
		});

		chbOpenCorr.setOnAction(e -> {
			if (chbOpenCorr.isSelected())
				spHandler.sendSerialPort("CORR:OPEN:STAT ON");
			else
				spHandler.sendSerialPort("CORR:OPEN:STAT OFF");
			// The flag is stored as the text true or false, which receiveProperty reads back with
			// Boolean.parseBoolean.
			eventBus.post(new StorePropertiesEvent("chbOpenCorr", String.valueOf(chbOpenCorr.isSelected())));
		});

		btnStartOpenCorr.setOnAction(e -> {
			spHandler.sendSerialPort("CORR:OPEN");
		});

		chbShortCorr.setOnAction(e -> {
			if (chbShortCorr.isSelected())
				spHandler.sendSerialPort("CORR:SHOR:STAT ON");
			else
				spHandler.sendSerialPort("CORR:SHOR:STAT OFF");
			eventBus.post(new StorePropertiesEvent("chbShortCorr", String.valueOf(chbShortCorr.isSelected())));
		});

		btnStartShortCorr.setOnAction(e -> {
			spHandler.sendSerialPort("CORR:SHOR");
		});

		cmbChannelMode.getItems().addAll("SINGLE", "MULTI");

		// Receive saved properties
		requestProperty("cmbCableLength");
		requestProperty("cmbChannelMode");
		requestProperty("chbOpenCorr");
		requestProperty("chbShortCorr");

		// Called directly with a new event to set the initial texts; the event's content is not
		// read.
		changeLang(new ChangeLanguageEvent());
	}

	@Subscribe
	public void receiveProperty(ReturnLoadedPropertiesEvent event) {
		// Only replies whose requester matches this class name are handled; an unknown key falls
		// through the switch and is ignored.
		if (event.requester == this.getClass().getName()) {
			switch (event.key) {
			case "cmbCableLength":
				cmbCableLength.setValue(event.value);
				cmbCableLength.fireEvent(new ActionEvent());
				break;
			case "cmbChannelMode":
				cmbChannelMode.setValue(event.value);
				break;
			case "chbOpenCorr":
				// setSelected fires no ActionEvent, so restoring a check box neither resends its
				// command nor stores the value again.
				chbOpenCorr.setSelected(Boolean.parseBoolean(event.value));
				break;
			case "chbShortCorr":
				chbShortCorr.setSelected(Boolean.parseBoolean(event.value));
				break;
			}
		}
	}

	private void requestProperty(String property) {
		eventBus.post(new LoadPropertiesEvent(property, CorrectionPresenter.this.getClass().getName()));
	}

	@Subscribe
	public void changeLang(ChangeLanguageEvent event) {
		// The bundle is looked up on each call, so it follows the default locale in force at that
		// moment.
		ResourceBundle bundle = ResourceBundle.getBundle("com.telratec.stmeter.app.main.MainView");

		lblCableLength.setText(bundle.getString("lcr_cable_length"));
		lblChannelMode.setText(bundle.getString("lcr_channel_mode"));
		lblOpenCorr.setText(bundle.getString("lcr_open_corr"));
		chbOpenCorr.setText(bundle.getString("lcr_active"));
		btnStartOpenCorr.setText(bundle.getString("lcr_start_o_corr"));
		lblShortCorr.setText(bundle.getString("lcr_short_corr"));
		chbShortCorr.setText(bundle.getString("lcr_active"));
		btnStartShortCorr.setText(bundle.getString("lcr_start_s_corr"));
	}

}
