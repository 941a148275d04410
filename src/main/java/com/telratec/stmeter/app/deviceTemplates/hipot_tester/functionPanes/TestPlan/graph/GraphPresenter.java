/*
 * Draws the samples of one test plan row as two line charts placed side by side in the FXML
 * container: the first y value against time and voltage against time. initialize builds the charts
 * and axes, so it must run before setData. Each setData call then replaces the series in both
 * charts.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlan.graph;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class GraphPresenter implements Initializable {

    LineChart chartTimeCurr;
    LineChart chartTimeVolt;

    NumberAxis firstyAxis;
    NumberAxis secondyAxis;

    @FXML
    HBox container;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Each chart gets its own x axis because an axis node can belong to only one chart.
        NumberAxis xAxis = new NumberAxis();
        xAxis.setLabel("Time[s]");

        firstyAxis = new NumberAxis();
        firstyAxis.setLabel("Current[mA]");

        chartTimeCurr = new LineChart(xAxis,firstyAxis);

        xAxis = new NumberAxis();
        xAxis.setLabel("Time[s]");

        secondyAxis = new NumberAxis();
        secondyAxis.setLabel("Voltage[V]");

        chartTimeVolt = new LineChart(xAxis, secondyAxis);

        container.getChildren().addAll(chartTimeCurr, chartTimeVolt);

        // The ids let stylesheets target each chart separately.
        chartTimeCurr.setId("diagram");
        chartTimeVolt.setId("diagram1");

        HBox.setHgrow(chartTimeVolt, Priority.ALWAYS);
        HBox.setHgrow(chartTimeCurr, Priority.ALWAYS);
    }

    public void setData(ArrayList<MeasVal> measVals, String testKind) {
        XYChart.Series seriesCurr = new XYChart.Series();
        // For any other test kind, the series stays unnamed and the y axis keeps whatever label it
        // had last.
        if(testKind.equals("Device: AC")|| testKind.equals("Device: DC")) {
            seriesCurr.setName("Time, Current");
            firstyAxis.setLabel("Current[mA]");
        } else if(testKind.equals("Device: IR")) {
            seriesCurr.setName("Time, Resistance");
            firstyAxis.setLabel("Resistance[MΩ]");
        }


        XYChart.Series seriesVolt = new XYChart.Series();
        seriesVolt.setName("Time, Voltage");

        for (MeasVal measVal : measVals) {
            // Every current value is multiplied by 1000 for every test kind, so 0.002 is plotted
            // as 2.
            seriesCurr.getData().add(new XYChart.Data(measVal.getTime(), measVal.getCurrent() * 1000));
            seriesVolt.getData().add(new XYChart.Data(measVal.getTime(), measVal.getVoltage()));

        }

        // Clearing first leaves exactly one series per chart after each call.
        chartTimeCurr.getData().clear();
        chartTimeVolt.getData().clear();

        chartTimeCurr.getData().add(seriesCurr);
        chartTimeVolt.getData().add(seriesVolt);
    }


}
