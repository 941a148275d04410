/*
 * Exercises the logging, frequency sweep and bias sweep panes as they sit on the full LCR meter
 * page, against a StandIn reached through port 0. start() clears the injector's cached instances,
 * builds the page, keeps the log table presenter and posts a connection event. Each test opens its
 * pane with pane(), which also empties the shared table, and then uses run() to press Start, wait
 * for enough rows and press Stop. Saving posts SaveEvent and answers the desktop save dialog with
 * xdotool; query() asks the meter directly for its state after a run.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.airhacks.afterburner.views.FXMLView;
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.Fx;
import com.telratec.stmeter.StandIn;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.LCRMeterView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LcrPanes;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.BiasVoltageSweep.BIASSweepControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.FrequencySweepControl.FrequencySweepControlView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LoggingControl.LoggingControlView;
import com.telratec.stmeter.devices.deviceSpecs.DeviceSpecs;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.SaveEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logging, frequency sweep and bias sweep through their panes on the LCR page and the LCR stand-in.
 */
public class LogTableControlTest {

    static StandIn standIn;
    /**
     * Port 0 handler; query() also uses it directly, and the logging test closes and reopens it to
     * cut the link.
     */
    static SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    static LogTableViewPresenter table;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn("lcr", "issue5-logtable", "ST2830");
        assertTrue(spHandler.openSerialPort(standIn.link));
        // Drops instances that other test classes left in the injector, so the page and its
        // presenters are created new for this class.
        Injector.forgetAll();
        Fx.run(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(Injector.instantiateModelOrService(LCRMeterView.class).getView(), 1200, 700));
            stage.show();
            // The log table presenter that every helper reads rows from.
            table = (LogTableViewPresenter) Injector.instantiateModelOrService(LogTableView.class).getPresenter();
            // Announces the open port the way a connection would, so that panes waiting for it can
            // start.
            Injector.instantiateModelOrService(EventBus.class).post(new ConnectedToSerialPortEvent());
        });
    }

    @AfterAll
    static void stop() throws Exception {
        spHandler.closeSerialPort();
        standIn.close();
    }

    /** Expands the pane on the LCR page; the page shows the log table beside it. */
    static <P extends LogTableControlPresenter> P pane(Class<? extends FXMLView> view) throws Exception {
        // The cast to P is unchecked, so the caller must ask for a type the view's presenter
        // really has, such as SweepControlPresenter for the frequency sweep.
        return Fx.call(() -> {
            P p = (P) Injector.instantiateModelOrService(view).getPresenter();
            p.titledPane.setExpanded(true);
            // Emptying the shared table here keeps row counts and columns free of earlier tests'
            // rows.
            table.clearTableView();
            return p;
        });
    }

    /**
     * Unlike waitUntil alone, this fails the test if the condition still does not hold after the
     * 30 s wait.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        LcrPanes.waitUntil(condition);
        assertTrue(Fx.call(condition));
    }

    /** Runs the pane's Start until its run ended by itself or by Stop. */
    static void run(LogTableControlPresenter p, int rows) throws Exception {
        // rows is a minimum; more rows may come before Stop takes effect. Stop is fired even if
        // the run has already ended, and the enabled Start confirms the run is over.
        Fx.run(() -> p.btnStart.fire());
        until(() -> table.getTableValues().size() >= rows);
        Fx.run(() -> p.btnStop.fire());
        until(() -> !p.btnStart.isDisabled());
    }

    static List<String> column(int i) throws Exception {
        // Index 0 gives the mode column (time, frequency or voltage); 1 and 2 give the two
        // measured values.
        return Fx.call(() -> table.getTableValues().stream()
                .map(v -> i == 0 ? v.getModus() : i == 1 ? v.getValue1() : v.getValue2()).collect(Collectors.toList()));
    }

    /** Clicks Add, which warns, and closes the warning. */
    static void addRefused(SweepControlPresenter p) throws Exception {
        // Fired without waiting for the handler to finish, so this thread can find and close the
        // warning.
        Platform.runLater(() -> p.btnAdd.fire());
        until(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
        // Closes the first dialog window found by pressing its OK button.
        Fx.run(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst()
                .ifPresent(w -> ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire()));
    }

    /** File > Save: the desktop's save dialog is found, focused and given the file name by xdotool. */
    static void save(File file) throws Exception {
        // Deleting first makes the length check below wait for this save and not for an older
        // file.
        file.delete();
        saveAs(file);
        until(() -> file.length() > 0);
    }

    static void saveAs(File file) throws Exception {
        // SaveEvent is what File > Save posts; runLater returns at once, so the test can answer
        // the dialog it opens.
        Platform.runLater(() -> Injector.instantiateModelOrService(EventBus.class).post(new SaveEvent()));
        // search --sync blocks until a window titled Save Table appears, and timeout caps this at
        // 60 s; the output is that window's id.
        String dialog = new String(new ProcessBuilder("timeout", "60", "xdotool", "search", "--sync", "--name", "Save Table").start().getInputStream().readAllBytes()).trim();
        // Focuses the dialog, selects the whole name field and types the path; a second call
        // confirms with Return.
        new ProcessBuilder("xdotool", "windowfocus", "--sync", dialog, "key", "ctrl+a", "type", file.getPath()).start().waitFor();
        new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
    }

    static String query(String command) throws Exception {
        // Old replies are cleared first so that get(0) returns the answer to this command.
        spHandler.resetValues();
        spHandler.sendSerialPort(command);
        // Polls up to 100 × 50 ms = 5 s for a reply; if none arrives, get(0) throws.
        for (int i = 0; i < 100 && spHandler.getValues().isEmpty(); i++)
            Thread.sleep(50);
        return spHandler.getValues().get(0);
    }

    @Test
    void loggingSavesAndClears() throws Exception {
        LogTableControlPresenter p = pane(LoggingControlView.class);
        Fx.run(() -> {
            ((Spinner<Double>) p.titledPane.getContent().lookup("#spInterval")).getValueFactory().setValue(0.5);
            p.chbUnitHeaders.setSelected(true);
        });
        run(p, 3);
        // Only the first three rows are compared, because more can be logged before Stop.
        assertEquals(List.of("0.0", "0.5", "1.0"), column(0).subList(0, 3));
        // Every logged row must have both measured values.
        assertTrue(column(1).stream().noneMatch(String::isEmpty) && column(2).stream().noneMatch(String::isEmpty));

        // The same table is saved once to a .csv file and once to a .xlsx file in a shared folder.
        File csv = new File("/tmp/stmeter-issue5/log.csv"), xlsx = new File("/tmp/stmeter-issue5/log.xlsx");
        csv.getParentFile().mkdirs();
        csv.deleteOnExit();
        xlsx.deleteOnExit();
        save(csv);
        save(xlsx);
        List<String> lines = Files.readAllLines(csv.toPath());
        // The first CSV line lists the meter settings and the third the column titles, with D
        // before Cp.
        assertTrue(lines.get(0).startsWith("Function: Cp-D;Range: AUTO;Frequency: "), lines.get(0));
        assertEquals("Time [s];D;Cp [F]", lines.get(2));
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(xlsx))) {
            assertEquals("Time [s]", book.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
            // getLastRowNum is zero-based, so a sheet with one row per CSV line returns
            // lines.size() - 1; 12 lines give 11.
            assertEquals(lines.size() - 1, book.getSheetAt(0).getLastRowNum());
        }
        // A file that cannot be opened is reported.
        saveAs(new File("/proc/stmeter-issue5.csv"));
        // Matches on the file name in the message, since the error dialog quotes the path that
        // failed.
        Callable<DialogPane> error = () -> Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance)
                .map(DialogPane.class::cast).filter(d -> String.valueOf(d.getContentText()).contains("stmeter-issue5")).findFirst().orElse(null);
        until(() -> error.call() != null);
        Fx.call(() -> { ((Button) error.call().lookupButton(ButtonType.OK)).fire(); return null; });

        // Clear asks for confirmation, and fireAndConfirm answers it with Yes.
        LcrPanes.fireAndConfirm(p.titledPane, "#btnClear");
        until(() -> table.getTableValues().isEmpty());

        // A meter that does not answer (its port closed here) leaves the window usable on Start; the
        // run goes on once it answers again.
        spHandler.closeSerialPort();
        // Start runs inside a FutureTask so the press can be bounded: get throws TimeoutException
        // if the FX thread is still in the handler after 5 s.
        FutureTask<Void> press = new FutureTask<>(() -> p.btnStart.fire(), null);
        Platform.runLater(press);
        press.get(5, TimeUnit.SECONDS);
        Thread.sleep(500);
        // Reopened after half a second; the run must then log a row, and Stop frees the pane for
        // the next test.
        assertTrue(spHandler.openSerialPort(standIn.link));
        until(() -> table.getTableValues().size() >= 1);
        Fx.run(() -> p.btnStop.fire());
        until(() -> !p.btnStart.isDisabled());
    }

    @Test
    void frequencySweepMeasuresEachFrequency() throws Exception {
        LogTableControlPresenter p = pane(FrequencySweepControlView.class);
        // The default list gives four frequencies, one per decade from 100 to 100000. Four
        // distinct first values show that each frequency was measured separately.
        run(p, 4);
        assertEquals(List.of("100.0", "1000.0", "10000.0", "100000.0"), column(0));
        assertEquals(4, column(1).stream().distinct().count());
    }

    @Test
    void sweepRefusesNonNumbersAndTooHighFrequencies() throws Exception {
        // The frequency sweep presenter is taken as SweepControlPresenter for its list, text field
        // and Add button.
        SweepControlPresenter p = pane(FrequencySweepControlView.class);
        DeviceSpecs.getAllDevicesList();
        ListView<String> list = p.listValues();
        // A copy, so the list can be restored at the end and stay the same for other tests.
        List<String> before = Fx.call(() -> List.copyOf(list.getItems()));
        // Neither value may be added: one is not a number, and the other is above the highest
        // frequency allowed.
        for (String value : List.of("abc", "10000000")) {
            Fx.run(() -> p.txtNewValue.setText(value));
            addRefused(p);
        }
        Fx.run(() -> p.txtNewValue.setText("2000.5"));
        Fx.run(() -> p.btnAdd.fire());
        // 2000.5 is accepted and appended at the end of the list.
        assertEquals(before.size() + 1, Fx.call(() -> list.getItems().size()));
        assertEquals("2000.5", Fx.call(() -> list.getItems().get(list.getItems().size() - 1)));
        Fx.run(() -> list.getItems().setAll(before));
    }

    @Test
    void biasSweepMeasuresEachVoltageAndSwitchesBiasOff() throws Exception {
        LogTableControlPresenter p = pane(BIASSweepControlView.class);
        run(p, 3);
        // Three voltages are measured. Three distinct values in the second measured column show
        // that the readings changed with the bias, and BIAS:STAT? answering OFF shows the run
        // switched the bias off at the end.
        assertEquals(List.of("0.0", "1.0", "2.0"), column(0));
        assertEquals(3, column(2).stream().distinct().count());
        assertEquals("OFF", query("BIAS:STAT?"));
    }
}
