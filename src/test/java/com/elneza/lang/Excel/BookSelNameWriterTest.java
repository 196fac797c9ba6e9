/*
 * Writes a result set into an Excel workbook through a named range and checks that the range grows
 * to fit. The name starts as two columns by two rows, AA2:AB3; three columns plus a header row and
 * two data rows need AA2:AC4.
 */
package com.elneza.lang.Excel;

import static com.elneza.lang.ResultSet.ResultSetsTest.xdr;
import static org.junit.Assert.*;

import com.elneza.lang.ResultSet.ItsResult;

import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class BookSelNameWriterTest {
	@Test
	public void fillsAndGrowsANamedRange() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet sheet = book.createSheet("Data");
		sheet.createRow(0).createCell(0).setCellValue("titre");
		HSSFName name = book.createName();
		name.setNameName("Zone");
		name.setRefersToFormula("Data!$AA$2:$AB$3");
		new BookSelNameWriter(book, "Zone", new ItsResult(xdr("NOM,N,QUAND", "143", "été,12,2021-03-15 10:20:30;b,-3,;")), true);
		assertEquals("Data!$AA$2:$AC$4", book.getNameAt(book.getNameIndex("Zone")).getReference());
		// Row index 1 is the range's first row and holds the header; cell indexes 26, 27 and 28
		// are columns AA, AB and AC.
		HSSFRow h = sheet.getRow(1), r = sheet.getRow(2);
		assertEquals("QUAND", h.getCell(28).getStringCellValue());
		assertEquals("été", r.getCell(26).getStringCellValue());
		assertEquals(12.0, r.getCell(27).getNumericCellValue(), 0);
		assertEquals(-3.0, sheet.getRow(3).getCell(27).getNumericCellValue(), 0);
		assertEquals(new java.util.GregorianCalendar(2021, 2, 15, 10, 20, 30).getTime(), r.getCell(28).getDateCellValue());
		// The date cell gets a date format, while the number keeps format 0.
		assertNotEquals(0, r.getCell(28).getCellStyle().getDataFormat());
		assertEquals(0, r.getCell(27).getCellStyle().getDataFormat());
		// The empty date in the second data row leaves no cell at all.
		assertNull(sheet.getRow(3).getCell(28));
	}
}
