/*
 * Exports one protocol, made of header lines followed by the step table, in up to three formats,
 * each written to the base path with its own extension. write first turns everything into a single
 * list of rows: one row per header line, an empty row, and then the table rows. It then writes
 * that list as semicolon-separated text, as an XSSF workbook sheet, and as an A4 PDF. The PDF part
 * lays out the rows with fixed column widths, starting a new page whenever the text reaches the
 * bottom, with an optional header image at the top.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes a test plan protocol: header lines, then a table with one row per step. base is the file
 * name without extension; each chosen format gets its own extension.
 */
public class HPProtocolExport {

	/**
	 * PDF x-step in points for each of the seven table columns (No, Name, Function, max value, min
	 * value, max voltage, result).
	 */
	private static final int[] PDF_COLUMN_WIDTHS = {25, 115, 75, 80, 80, 70, 70};

	public static void write(File base, List<String> header, List<String[]> table, String headerImage, boolean pdf, boolean xlsx, boolean csv) throws IOException {
		List<String[]> lines = new ArrayList<>();
		header.forEach(line -> lines.add(new String[] {line}));
		// The empty row separates the header from the table. It becomes an empty line in the CSV
		// and a row with no cells in the sheet.
		lines.add(new String[0]);
		lines.addAll(table);
		if (csv) {
			// ';'-separated like the other CSV exports of the program.
			StringBuilder text = new StringBuilder();
			lines.forEach(row -> text.append(String.join(";", row)).append("\n"));
			// Files.writeString with its default options replaces a file that already exists.
			Files.writeString(new File(base.getPath() + ".csv").toPath(), text, StandardCharsets.UTF_8);
		}
		if (xlsx) {
			// Try-with-resources closes both the workbook and the stream, even if writing fails.
			try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(base.getPath() + ".xlsx")) {
				XSSFSheet sheet = workbook.createSheet();
				for (int r = 0; r < lines.size(); r++) {
					Row row = sheet.createRow(r);
					for (int c = 0; c < lines.get(r).length; c++) {
						row.createCell(c).setCellValue(lines.get(r)[c]);
					}
				}
				workbook.write(out);
			}
		}
		if (pdf) {
			writePdf(base, lines, headerImage);
		}
	}

	private static void writePdf(File base, List<String[]> lines, String headerImage) throws IOException {
		try (PDDocument document = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			PDPageContentStream content = new PDPageContentStream(document, page);
			// PDF y counts up from the bottom of the page, so 800 lies near the top of an A4 page.
			float y = 800;
			if (headerImage != null && new File(headerImage).isFile()) {
				PDImageXObject image = PDImageXObject.createFromFile(headerImage, document);
				// The image is scaled to 200 pt wide, but at most 80 pt tall. For example, a
				// 400×100 image is drawn 200×50, and a 400×400 image is drawn 80×80.
				float height = Math.min(80, image.getHeight() * 200f / image.getWidth());
				content.drawImage(image, 40, y - height, height * image.getWidth() / image.getHeight(), height);
				y -= height + 20;
			}
			for (String[] line : lines) {
				// When a row would fall below 50 pt, a new page is started and writing continues
				// 800 pt from its bottom, 14 pt lower for each row.
				if (y < 50) {
					content.close();
					page = new PDPage(PDRectangle.A4);
					document.addPage(page);
					content = new PDPageContentStream(document, page);
					y = 800;
				}
				float x = 40;
				for (int c = 0; c < line.length; c++) {
					content.beginText();
					content.setFont(font, 9);
					content.newLineAtOffset(x, y);
					// The standard font has no Ω and no characters beyond Latin-1.
					content.showText(line[c].replace("Ω", "Ohm").replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
					content.endText();
					// A single-cell header line does not need a column width.
					x += line.length == 1 ? 0 : PDF_COLUMN_WIDTHS[c];
				}
				y -= 14;
			}
			content.close();
			document.save(base.getPath() + ".pdf");
		}
	}
}
