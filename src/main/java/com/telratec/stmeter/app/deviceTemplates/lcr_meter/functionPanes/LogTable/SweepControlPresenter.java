package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.DoubleConsumer;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A sweep over an editable list of values: for each one the meter is set to it, triggered and
 * read into one row of the log table.
 */
public abstract class SweepControlPresenter extends LogTableControlPresenter {
    @FXML
    protected Button btnAdd, btnRemove, btnUp, btnDown;
    @FXML
    protected TextField txtNewValue;

    private double[] sweepValues;

    protected abstract ListView<String> listValues();

    protected abstract List<String> defaultValues();

    /**
     * Sets the meter to one value of the sweep; runs on the task thread.
     */
    protected abstract void setValue(double value) throws Exception;

    /**
     * Why value can't be swept, or null if it can.
     */
    protected String refuseValue(double value) {
        return null;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        super.initialize(url, rb);
        ListView<String> list = listValues();
        btnRemove.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/trash.png"))));

        btnAdd.setOnAction(e -> {
            String reason = NumberUtils.isParsable(txtNewValue.getText()) ? refuseValue(Double.parseDouble(txtNewValue.getText())) : "For Example '1' or '0.8'.";
            if (reason == null) {
                list.getItems().add(txtNewValue.getText());
            } else {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Invalid value");
                alert.setHeaderText("Please insert a valid value.");
                alert.setContentText(reason);
                alert.showAndWait();
            }
        });
        btnRemove.setOnAction(e -> {
            if (list.getSelectionModel().getSelectedIndex() >= 0) {
                list.getItems().remove(list.getSelectionModel().getSelectedIndex());
            }
        });
        btnUp.setOnAction(e -> move(list, -1));
        btnDown.setOnAction(e -> move(list, 1));

        list.getItems().addAll(defaultValues());
        list.getSelectionModel().selectFirst();
    }

    private void move(ListView<String> list, int step) {
        int selectedIndex = list.getSelectionModel().getSelectedIndex();
        if (selectedIndex >= 0 && selectedIndex + step >= 0 && selectedIndex + step < list.getItems().size()) {
            Collections.swap(list.getItems(), selectedIndex, selectedIndex + step);
            list.getSelectionModel().select(selectedIndex + step);
        }
    }

    @FXML
    @Override
    protected void startLogging() {
        // Read here on the FX thread; editing the list during a run does not change the sweep.
        sweepValues = listValues().getItems().stream().mapToDouble(Double::parseDouble).toArray();
        super.startLogging();
    }

    @Override
    protected void run(DoubleConsumer progress) throws Exception {
        for (int i = 0; i < sweepValues.length && enabled; i++) {
            setValue(sweepValues[i]);
            fetchValues(sweepValues[i]);
            progress.accept((i + 1.0) / sweepValues.length);
        }
    }
}
