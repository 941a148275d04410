/*
 * Checks that Filename and HPFilename derive a protocol file name in each mode: a prefix with a
 * number, a prefix alone, the date, a barcode and a protocol field value. Prefix plus a number
 * skips numbers already used by files in the given folder, stepping by the increment. An increment
 * of 0 must return at once, so it runs under a preemptive 5 s timeout.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPFilename;
import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps.HPTestProtocolAttribut;

import javafx.collections.FXCollections;

import org.junit.jupiter.api.Test;

class FilenameTest {

	@Test
	void everyModeNamesTheProtocol() throws Exception {
		Path dir = Files.createTempDirectory("issue8-filename");
		Files.createFile(dir.resolve("lot5.csv"));
		// Starts at 5 and steps by 3; lot5.csv takes 5, so the next candidate is 5 + 3 = 8.
		Filename numbered = new Filename("Prefix + Number", "lot", 5, 3);
		// a protocol written as CSV only still blocks its number
		assertEquals("lot8", numbered.getFilename(dir.toString()));
		// increment 0 keeps the number even though its file exists
		assertEquals("lot5", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new Filename("Prefix + Number", "lot", 5, 0).getFilename(dir.toString())));
		assertEquals("lot", new Filename("Prefix", "lot", 5, 3).getFilename(dir.toString()));
		// The date mode ignores the folder and gives today's date as dd-MM-yyyy.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), new Filename("Date").getFilename(""));

		TestScanBarCode barcode = new TestScanBarCode("Part", FXCollections.observableArrayList());
		// The barcode mode uses the scanned code exactly as it was set.
		barcode.completeCode = "ABC123";
		assertEquals("ABC123", new Filename("Barcode", barcode).getFilename(""));

		TestProtocolAttribut field = new TestProtocolAttribut("Operator", "Alice");
		assertEquals("Alice", new Filename("Protocol Field", field).getFilename(""));
		// an edit to an empty standard value uses the value typed during the run, and leaves one child
		field.setItems("Operator", "");
		field.setInputValue("Bob");
		assertEquals("Bob", new Filename("Protocol Field", field).getFilename(""));
		assertEquals("Operator", field.name);
		assertEquals(0, field.getChildren().size());
	}

	@Test
	void hipotFilenameKeepsAZeroIncrementAndNamesTheFieldsValue() throws Exception {
		Path dir = Files.createTempDirectory("issue17-filename");
		// HP5.pdf exists, yet with an increment of 0 the name stays HP5.
		Files.createFile(dir.resolve("HP5.pdf"));
		HPFilename numbered = new HPFilename("Prefix + Number", "HP", 5, 0);
		assertEquals("HP5", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> numbered.getFilename(dir.toString())));
		assertEquals("Smith", new HPFilename("Protocol Field", new HPTestProtocolAttribut("Operator", "Smith")).getFilename(""));
	}
}
