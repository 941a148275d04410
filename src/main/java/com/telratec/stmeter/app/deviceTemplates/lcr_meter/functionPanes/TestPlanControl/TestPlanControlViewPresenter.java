/*
 * Edits, orders and runs a test plan for the LCR meter and writes its protocol. The add/edit
 * dialog's callback inserts or replaces a step, and after every change syncTable rebuilds the
 * table rows and the rows map, which links each step to its row. Protocol settings and the current
 * user arrive as Guava event bus posts. A run works on a copy of the step list and talks to the
 * meter through the shared serial handler. It changes the UI only through Platform.runLater, and
 * for user prompts it blocks in onFx. The volatile running flag is the only stop signal between
 * Stop and the run thread.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.FunctionUtils;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.Uitls.UnitCalc;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanTableValue;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlan.TestPlanViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog.AddTestDialogView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog.AddTestDialogViewPresenter;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog.BarcodeField;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSettings.TestPlanSettingsView;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.Filename;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestOnDeviceStep;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestPause;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestProtocolAttribut;
import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps.TestScanBarCode;
import com.telratec.stmeter.app.main.MainPresenter;
import com.telratec.stmeter.events.ChangeUserEvent;
import com.telratec.stmeter.events.ConnectedToSerialPortEvent;
import com.telratec.stmeter.events.LoadPropertiesEvent;
import com.telratec.stmeter.events.NotConnectedToSerialPortEvent;
import com.telratec.stmeter.events.ReturnLoadedPropertiesEvent;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Controller of the test plan pane. The tree holds the plan's steps (every step class is a
 * TreeItem); the table of the shared TestPlanView has one row per step except the Filename step.
 * A run walks the steps on a daemon task and exports the protocol at its end.
 */
public class TestPlanControlViewPresenter implements Initializable {

    /**
     * Each key is requested once at start; replies fill protocolProperties, and is() counts a key
     * as on only when its value is exactly "true".
     */
    private static final String[] PROTOCOL_KEYS = {"protocolHeaderPath", "protocolAutoExportPath", "protocolAutoExport", "protocolAutoExportPDF", "protocolAutoExportXLSX", "protocolAutoExportCSV", "protocolShowDate", "protocolShowTime", "protocolShowUser"};

    @FXML
    TitledPane titledPane;
    @FXML
    TreeView treeView;
    @FXML
    VBox editBox;
    @FXML
    HBox btnBox;
    @FXML
    Button btnStart, btnStop;
    @FXML
    Label lblStatus;

    @Inject
    EventBus eventBus;
    @Inject
    TestPlanView testPlanView;
    /**
     * Taken from the injected TestPlanView in initialize.
     */
    TestPlanViewPresenter testPlanViewPresenter;
    // Both are loaded on a button press only: their presenters call back into this view.
    @Inject
    AddTestDialogView addTestDialogView;
    @Inject
    TestPlanSettingsView testPlanSettingsView;

    /**
     * Direct children are the plan's steps; deeper items are their detail lines.
     */
    private final TreeItem root = new TreeItem();
    /**
     * Rebuilt by syncTable; a step without a row, such as a Filename step, is skipped by runPlan.
     */
    private final Map<TreeItem, TestPlanTableValue> rows = new HashMap<>();
    /**
     * Written by bus replies and read by the run thread during export.
     */
    private final Map<String, String> protocolProperties = new HashMap<>();
    private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
    /**
     * volatile because Stop writes it on the FX thread while the run thread reads it.
     */
    private volatile boolean running = false;
    /**
     * Printed in the protocol when protocolShowUser is on.
     */
    private String user = "";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // LCRMeterPresenter registers this presenter only after the view has loaded; the property
        // replies to requestProtocolProperties arrive during its posts.
        eventBus.register(this);
        testPlanViewPresenter = (TestPlanViewPresenter) testPlanView.getPresenter();
        treeView.setRoot(root);
        btnStart.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/start.png"))));
        btnStop.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/stop.png"))));
        btnStop.setDisable(true);
        // If the port is closed, the step buttons stay disabled until a ConnectedToSerialPortEvent
        // arrives.
        Platform.runLater(() -> {
            if (!spHandler.serialPortOpen) {
                btnBox.setDisable(true);
            }
        });
        requestProtocolProperties();
    }

    public void requestProtocolProperties() {
        for (String key : PROTOCOL_KEYS) {
            // Each request names this class as requester, so replies meant for other presenters
            // can be told apart.
            eventBus.post(new LoadPropertiesEvent(key, getClass().getName()));
        }
    }

    @Subscribe
    public void receiveProtocolProperty(ReturnLoadedPropertiesEvent event) {
        // Replies for other requesters are ignored.
        if (event.requester.equals(getClass().getName())) {
            protocolProperties.put(event.key, event.value);
        }
    }

    @Subscribe
    public void changeUser(ChangeUserEvent event) {
        user = event.user;
    }

    @FXML
    public void handleAdd() {
        openAddTestDialog(null);
    }

    @FXML
    public void handleEdit() {
        if (selectedStep() != null) {
            openAddTestDialog(selectedStep());
        }
    }

    private void openAddTestDialog(TreeItem step) {
        ((AddTestDialogViewPresenter) addTestDialogView.getPresenter()).openInWindow(step, root.getChildren(), result -> {
            // For a new step, step is null and the index is -1, so the result is appended. Editing
            // a non-Filename step returns the same object, which is already in place. A Filename
            // edit returns a new object, which takes the old one's index.
            int index = root.getChildren().indexOf(step);
            if (index < 0) {
                root.getChildren().add(result);
            } else if (result != step) {
                root.getChildren().set(index, result);
            }
            syncTable();
        });
    }

    @FXML
    public void handleRemove() {
        // With nothing selected, null is passed and nothing is removed; the table is still
        // rebuilt.
        root.getChildren().remove(selectedStep());
        syncTable();
    }

    @FXML
    public void handleUp() {
        move(-1);
    }

    @FXML
    public void handleDown() {
        move(1);
    }

    private void move(int by) {
        TreeItem step = selectedStep();
        int index = root.getChildren().indexOf(step);
        // Example: moving the first step up gives index -1 and is ignored.
        if (step != null && index + by >= 0 && index + by < root.getChildren().size()) {
            root.getChildren().remove(index);
            // Example: index 2 moved down removes the step and inserts it at 3 in the shortened
            // list, which puts it after its former neighbour.
            root.getChildren().add(index + by, step);
            // The step is selected again so repeated presses keep moving the same step.
            treeView.getSelectionModel().select(step);
            syncTable();
        }
    }

    /**
     * The selected step, also when one of its detail lines is selected.
     */
    private TreeItem selectedStep() {
        TreeItem item = (TreeItem) treeView.getSelectionModel().getSelectedItem();
        // Climbs to the ancestor directly under root; if root itself is selected, its null parent
        // ends the loop with null.
        while (item != null && item.getParent() != root) {
            item = item.getParent();
        }
        return item;
    }

    private void syncTable() {
        testPlanViewPresenter.getTableValues().clear();
        rows.clear();
        for (Object child : root.getChildren()) {
            TreeItem step = (TreeItem) child;
            if (!(step instanceof Filename)) {
                boolean device = step instanceof TestOnDeviceStep;
                // Device steps show their function; other steps show their kind label.
                testPlanViewPresenter.addTableValue(step.getValue().toString(), device ? AddTestDialogViewPresenter.value(((TestOnDeviceStep) step).function) : AddTestDialogViewPresenter.kindOf(step), device);
                List<TestPlanTableValue> values = testPlanViewPresenter.getTableValues();
                // The row just added is the last one in the list, so that row is linked to this
                // step.
                rows.put(step, values.get(values.size() - 1));
            }
        }
    }

    @FXML
    public void handleSettings() {
        testPlanSettingsView.openInWindow(true);
    }

    @FXML
    public void handleStart() {
        // Results from an earlier run are cleared before the new one starts.
        testPlanViewPresenter.resetResults();
        setRunning(true);
        // A copy, so later changes to the tree cannot affect the list being iterated.
        List<TreeItem> steps = new ArrayList<>(root.getChildren());
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                runPlan(steps);
                return null;
            }
        };
        Thread thread = new Thread(task);
        // A daemon thread does not keep the application alive when it closes during a run.
        thread.setDaemon(true);
        thread.start();
    }

    @FXML
    public void handleStop() {
        // Only clears the flag. The current wait or measurement ends at its next check, the
        // current step is marked FAIL, later steps are skipped, and no protocol is exported.
        running = false;
    }

    private void setRunning(boolean running) {
        this.running = running;
        editBox.setDisable(running);
        btnStart.setDisable(running);
        btnStop.setDisable(!running);
    }

    private void runPlan(List<TreeItem> steps) {
        try {
            FunctionUtils.getFunctions();
            // Bus triggering lets measurements start only when trigger sends a command. The
            // internal trigger is restored after the try, so it is also restored when a step
            // throws.
            send("TRIG:SOUR BUS");
            for (TreeItem step : steps) {
                TestPlanTableValue row = rows.get(step);
                if (!running || row == null) {
                    continue;
                }
                show(row, "TEST", step.getValue().toString());
                boolean pass = true;
                if (step instanceof TestOnDeviceStep) {
                    pass = runDeviceStep((TestOnDeviceStep) step, row);
                } else if (step instanceof TestPause) {
                    pause((TestPause) step);
                } else if (step instanceof TestScanBarCode) {
                    ((TestScanBarCode) step).completeCode = ask("Scan the barcode: " + step.getValue(), true);
                } else if (((TestProtocolAttribut) step).standardVal == null) {
                    ((TestProtocolAttribut) step).setInputValue(ask(step.getValue() + ":", true));
                }
                // Pause, barcode and field steps pass unless the run was stopped during them.
                show(row, pass && running ? "PASS" : "FAIL", "");
            }
            if (running && is("protocolAutoExport")) {
                exportProtocol(steps);
            }
        } catch (Exception e) {
            // Any exception ends the rest of the run; the trigger mode and the buttons are still
            // reset below.
            e.printStackTrace();
        }
        spHandler.sendSerialPort("TRIG:SOUR INT");
        Platform.runLater(() -> setRunning(false));
    }

    /**
     * Sets function, frequency and speed, then measures until the step's time is over. A failed
     * step with "repeat until passed" is measured again until it passes or the run is stopped.
     */
    private boolean runDeviceStep(TestOnDeviceStep step, TestPlanTableValue row) throws Exception {
        String code = FunctionUtils.getFunctionCommandString(AddTestDialogViewPresenter.value(step.function));
        boolean swap = Boolean.parseBoolean(AddTestDialogViewPresenter.value(step.swap));
        String high = AddTestDialogViewPresenter.value(step.highLimit), low = AddTestDialogViewPresenter.value(step.lowLimit);
        send("FUNC:IMP " + code);
        send("FREQ " + AddTestDialogViewPresenter.value(step.frequency));
        send("APER " + AddTestDialogViewPresenter.value(step.speed));
        // The display names of the two measured values for the labels above the table.
        String[] names = FunctionUtils.getFunctions(code);
        Platform.runLater(() -> {
            testPlanViewPresenter.setLblMeasFunc(names[0], names[1]);
            testPlanViewPresenter.setLblLimitsValuesAndUnits(high, low, swap);
        });
        // Example: with a counter of 2 at the start, the first repeat raises it to 3 and the
        // status shows "repeat 1".
        int repeatsBefore = step.getNrOfRepeates();
        while (true) {
            boolean pass = measure(code, swap, high, low, Double.parseDouble(AddTestDialogViewPresenter.value(step.time)), row);
            // Returns on pass, on Stop, or when the step does not repeat until passed.
            if (pass || !running || !Boolean.parseBoolean(AddTestDialogViewPresenter.value(step.repeat))) {
                return pass;
            }
            step.incrementNrOfRepeats();
            show(row, "REPEAT TEST", step.getValue() + ": repeat " + (step.getNrOfRepeates() - repeatsBefore));
        }
    }

    private boolean measure(String code, boolean swap, String high, String low, double seconds, TestPlanTableValue row) throws Exception {
        String[] units = FunctionUtils.getUnits(code);
        // The end time is fixed once; the do-while still takes one sample when the time is 0.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        String[] max = null, min = null;
        boolean pass = true;
        do {
            String[] reply = trigger(code);
            if (reply == null) {
                // A timeout fails the step at once, and max and min are not updated.
                return false;
            }
            String[] first = UnitCalc.calcVal(reply[0], true, units[0]);
            // The dcr function yields a single value; the placeholder's numeric field "0" keeps
            // the parse below valid.
            String[] second = code.equals("dcr") ? new String[]{"", "", "0"} : UnitCalc.calcVal(reply[1], true, units[1]);
            String[] checked = swap ? second : first;
            // Index 2 of calcVal's result is parsed as the number; indexes 0 and 1 are shown as
            // value text and unit.
            double value = Double.parseDouble(checked[2].trim());
            // With &=, a single sample outside either limit fails the step; an empty limit is not
            // checked.
            pass &= (high.isEmpty() || value <= limit(high)) && (low.isEmpty() || value >= limit(low));
            // The whole array of the highest and lowest sample is kept, so its text and unit can
            // be shown.
            max = max == null || value > Double.parseDouble(max[2].trim()) ? checked : max;
            min = min == null || value < Double.parseDouble(min[2].trim()) ? checked : min;
            Platform.runLater(() -> testPlanViewPresenter.setLblMeasValueAndUnit(first[0], first[1], second[0], second[1]));
        } while (running && System.currentTimeMillis() < end);
        // max and min are set here, because the loop ran at least once and a missing reply
        // returned earlier.
        String maxText = (max[0].trim() + " " + max[1]).trim(), minText = (min[0].trim() + " " + min[1]).trim();
        Platform.runLater(() -> {
            row.setMaxValue(maxText);
            row.setMinValue(minText);
        });
        return pass;
    }

    private static double limit(String limit) {
        // A limit with a unit such as "110 nF" goes through UnitCalc; a bare "0.01" is parsed
        // directly.
        return limit.contains(" ") ? UnitCalc.doubleStrWithUnitHeaderToDouble(limit) : Double.parseDouble(limit);
    }

    /**
     * One measurement; the reply fields, or null when the meter did not answer within 15 s.
     */
    private String[] trigger(String code) throws InterruptedException {
        // Old replies are cleared so that only a reply to this trigger is read.
        spHandler.resetValues();
        // As in the logging pane: ST2826 and the L2A/L2B turn functions trigger first and fetch.
        if (MainPresenter.getSelectedDeviceName().equals("ST2826") || code.matches("lan|lbn|latn|lbtn")) {
            spHandler.sendSerialPort("TRIG");
            Thread.sleep(100);
            // Cleared again after TRIG so that only the reply to FETC? is counted.
            spHandler.getValues().clear();
            spHandler.sendSerialPort("FETC?");
        } else {
            spHandler.sendSerialPort("*TRG");
        }
        // Polls up to 1500 times at 10 ms, about 15 s in all.
        for (int i = 0; spHandler.getValues().isEmpty() && i < 1500; i++) {
            Thread.sleep(10);
        }
        // The first reply line is split into its comma-separated values.
        return spHandler.getValues().isEmpty() ? null : spHandler.getValues().get(0).split(",");
    }

    private void send(String command) throws InterruptedException {
        spHandler.sendSerialPort(command);
        // Each command is followed by a 100 ms wait before the next one.
        Thread.sleep(100);
    }

    private void pause(TestPause step) throws Exception {
        // Example: "Continue after: 2.5 s" gives "2.5", a 2500 ms wait polled every 50 ms so that
        // Stop takes effect quickly. An empty value asks for OK and then does not wait.
        String after = AddTestDialogViewPresenter.value(step.continueAfter).replace(" s", "");
        if (after.isEmpty()) {
            ask(step.getValue() + ": continue with OK", false);
        }
        long end = System.currentTimeMillis() + (long) (after.isEmpty() ? 0 : Double.parseDouble(after) * 1000);
        while (running && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * Shows a prompt on the FX thread and waits for the user; returns the typed text.
     */
    private String ask(String text, boolean input) throws Exception {
        return onFx(() -> {
            if (!input) {
                new Alert(Alert.AlertType.INFORMATION, text).showAndWait();
                return "";
            }
            TextInputDialog dialog = new TextInputDialog();
            dialog.setHeaderText(text);
            // A cancelled dialog gives "".
            return dialog.showAndWait().orElse("");
        });
    }

    private static <T> T onFx(Callable<T> callable) throws Exception {
        // Called only from the run thread: on the FX thread, get() would wait for a task that runs
        // only after the caller returns.
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get();
    }

    private void show(TestPlanTableValue row, String result, String status) {
        Platform.runLater(() -> {
            row.setResult(result);
            testPlanViewPresenter.refreshTableView();
            // Status shows the step name while testing and is cleared when the result is set.
            lblStatus.setText(status);
        });
    }

    private boolean is(String key) {
        // A missing key or any other text counts as off.
        return "true".equals(protocolProperties.get(key));
    }

    private void exportProtocol(List<TreeItem> steps) throws Exception {
        String path = protocolProperties.getOrDefault("protocolAutoExportPath", "");
        // The first Filename step in the plan names the files; without one, the name follows the
        // Date mode.
        Filename filename = (Filename) steps.stream().filter(s -> s instanceof Filename).findFirst().orElse(new Filename("Date"));
        String name = filename.getFilename(path);
        // Built on the FX thread, after the row updates queued there by the run.
        List<String[]> lines = onFx(() -> protocolLines(steps));
        String header = protocolProperties.getOrDefault("protocolHeaderPath", "");
        if (is("protocolAutoExportCSV")) {
            StringBuilder csv = new StringBuilder();
            // One line per protocol entry, cells separated by ";".
            lines.forEach(line -> csv.append(String.join(";", line)).append("\n"));
            Files.writeString(Path.of(path, name + ".csv"), csv);
        }
        if (is("protocolAutoExportXLSX")) {
            writeXlsx(lines, header, new File(path, name + ".xlsx"));
        }
        if (is("protocolAutoExportPDF")) {
            writePdf(lines, header, new File(path, name + ".pdf"));
        }
    }

    /**
     * Date, time and user as set, the protocol fields, each barcode with its named parts
     * (positions counted from 1, both ends included), then the table rows with their results.
     */
    private List<String[]> protocolLines(List<TreeItem> steps) {
        List<String[]> lines = new ArrayList<>();
        // One timestamp serves both the date line and the time line.
        Date now = new Date();
        if (is("protocolShowDate")) {
            lines.add(new String[]{"Date", new SimpleDateFormat("dd.MM.yyyy").format(now)});
        }
        if (is("protocolShowTime")) {
            lines.add(new String[]{"Time", new SimpleDateFormat("HH:mm:ss").format(now)});
        }
        if (is("protocolShowUser")) {
            lines.add(new String[]{"User", user});
        }
        for (TreeItem step : steps) {
            if (step instanceof TestProtocolAttribut) {
                TestProtocolAttribut field = (TestProtocolAttribut) step;
                // The standard value if the field has one, otherwise the value typed during the
                // run.
                lines.add(new String[]{field.name, field.standardVal == null ? Objects.toString(field.getInputValue(), "") : AddTestDialogViewPresenter.value(field.standardVal)});
            } else if (step instanceof TestScanBarCode) {
                String code = ((TestScanBarCode) step).completeCode;
                lines.add(new String[]{((TestScanBarCode) step).name, code});
                for (Object child : step.getChildren()) {
                    BarcodeField field = AddTestDialogViewPresenter.barcodeField((TreeItem) child);
                    // Example: code "ABC12345" with field [4-6] gives start 3 and stop 6, so
                    // "123". Both ends are clamped to the code length, and max keeps the range
                    // from running backwards.
                    int start = Math.min(Integer.parseInt(field.getStartIndex()) - 1, code.length()), stop = Math.min(Integer.parseInt(field.getStopIndex()), code.length());
                    lines.add(new String[]{field.getName(), code.substring(Math.max(start, 0), Math.max(stop, start))});
                }
            }
        }
        // A blank line separates the header fields from the result table.
        lines.add(new String[]{""});
        lines.add(new String[]{"No.", "Name", "Function", "Max", "Min", "Result"});
        // Read after the run's queued row updates, so max, min and result are current.
        for (Object value : testPlanViewPresenter.getTableValues()) {
            TestPlanTableValue row = (TestPlanTableValue) value;
            lines.add(new String[]{row.getNo(), row.getName(), row.getFunction(), row.getMaxValue(), row.getMinValue(), row.getResult()});
        }
        return lines;
    }

    private void writeXlsx(List<String[]> lines, String header, File file) throws Exception {
        // Workbook and stream are both closed, even on failure.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            XSSFSheet sheet = workbook.createSheet("Protocol");
            int rownum = 0;
            if (!header.isEmpty()) {
                int picture = workbook.addPicture(Files.readAllBytes(Path.of(header)), header.toLowerCase().endsWith(".png") ? Workbook.PICTURE_TYPE_PNG : Workbook.PICTURE_TYPE_JPEG);
                // The picture spans columns 0 to 3 and rows 0 to 5; data starts at row 6 below it.
                sheet.createDrawingPatriarch().createPicture(new XSSFClientAnchor(0, 0, 0, 0, 0, 0, 3, 5), picture);
                rownum = 6;
            }
            for (String[] line : lines) {
                Row row = sheet.createRow(rownum++);
                for (int i = 0; i < line.length; i++) {
                    row.createCell(i).setCellValue(line[i]);
                }
            }
            workbook.write(out);
        }
    }

    private void writePdf(List<String[]> lines, String header, File file) throws Exception {
        // X offsets from the 50-point left margin: lines with more than two cells use the six
        // table columns, other lines the two field columns.
        float[] tableColumns = {0, 35, 150, 230, 320, 410}, fieldColumns = {0, 130};
        try (PDDocument document = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDPageContentStream content = null;
            float y = 0;
            if (!header.isEmpty()) {
                document.addPage(new PDPage(PDRectangle.A4));
                content = new PDPageContentStream(document, document.getPage(0));
                PDImageXObject image = PDImageXObject.createFromFile(header, document);
                // Scaled to the 495-point text width, with the height capped at 80. Example: a
                // 1000 by 200 image gives 99, so it is capped to 80 high and 400 wide.
                float height = Math.min(80, image.getHeight() * 495f / image.getWidth());
                content.drawImage(image, 50, 800 - height, height * image.getWidth() / image.getHeight(), height);
                y = 780 - height;
            }
            for (String[] line : lines) {
                // Without a header, y starts at 0, so the first line opens the first page; a new
                // page starts at y 800.
                if (y < 50) {
                    if (content != null) {
                        content.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    y = 800;
                }
                for (int i = 0; i < line.length; i++) {
                    content.beginText();
                    content.setFont(font, 10);
                    content.newLineAtOffset(50 + (line.length > 2 ? tableColumns : fieldColumns)[i], y);
                    // The standard font has no Greek letters.
                    content.showText(line[i].replace("\u03a9", "Ohm").replace("\u0398", "Theta"));
                    content.endText();
                }
                y -= 15;
            }
            // Never null here, since the line list always holds at least the blank line and the
            // table head.
            content.close();
            document.save(file);
        }
    }

    @Subscribe
    public void receiveConnectedToSerialPortEvent(ConnectedToSerialPortEvent event) {
        // A connected meter enables the step buttons again.
        btnBox.setDisable(false);
    }

    @Subscribe
    private void receiveNotConnectedToSerialPortEvent(NotConnectedToSerialPortEvent event) {
        btnBox.setDisable(true);
    }
}
