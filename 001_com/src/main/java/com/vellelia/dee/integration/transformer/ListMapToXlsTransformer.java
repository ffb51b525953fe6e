/*
 * Turns a list of maps into a single-sheet Excel workbook held in memory and returns it as an
 * input stream. execute reads the layout settings from properties and picks the .xls builder for
 * excelType "2003" or the .xlsx builder for "2007"; both builders lay out rows the same way.
 * colNames drives the columns: its keys choose which map entries are written and in what order,
 * and its values become the header cells.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 将List Map转换成Excel
 *
 */
public class ListMapToXlsTransformer implements DeeTransformer {

    @SuppressWarnings("unchecked")
    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) {
        // sheetStartLine and sheetTitle are 1-based row numbers and are unboxed directly, so both
        // must be present.
        int sheetStartLine = (int) properties.get("sheetStartLine");
        int sheetTitle = (int) properties.get("sheetTitle");
        String sheetName = (String) properties.get("sheetName");
        String excelType = (String) properties.get("excelType");
        Map<String, String> colNames = (Map<String, String>) properties.get("colNames");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream bis = null;
        List<Map> lm = null;
        try {
            lm = (List<Map>) message.getPayload();
            // Any excelType other than "2003" or "2007" writes nothing, so the returned stream is
            // empty.
            if (excelType.equals("2003")) {
                get2003ExcelByteArray(lm, sheetStartLine, sheetTitle, sheetName, colNames).write(out);
            } else if (excelType.equals("2007")) {
                get2007ExcelByteArray(lm, sheetStartLine, sheetTitle, sheetName, colNames).write(out);
            }
            // The workbook bytes are copied into a new in-memory stream, which is what the caller
            // reads the file from.
            bis = new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Closing a ByteArrayOutputStream leaves the bytes already copied into bis intact.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException("ByteArrayOutputStream关闭异常", e);
                }
            }
        }

        return bis;
    }

    @SuppressWarnings("unchecked")
    private HSSFWorkbook get2003ExcelByteArray(List<Map> lm, int sheetStartLine, int sheetTitle, String sheetName, Map<String, String> colNames) {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet();
        wb.setSheetName(0, sheetName);

        HSSFRow row = null;
        HSSFCell cell = null;
        String value = null;
        for (int i = 0; i < lm.size(); i++) {
            // Data row i lands on sheet index i + sheetStartLine - 1. For example, sheetStartLine
            // 2 puts the first map on index 1 (the second row in Excel) and the next map on index
            // 2.
            row = sheet.createRow(i + sheetStartLine - 1);
            Map map = lm.get(i);
            int index = 0;
            // Column order is the iteration order of colNames' key set. The header loop below
            // walks the same key set, so titles line up with their values; null or missing entries
            // become empty cells.
            for (String str : colNames.keySet()) {
                cell = row.createCell(index++);
                if (map.get(str) != null) {
                    value = map.get(str).toString();
                    cell.setCellValue(value);
                } else {
                    cell.setCellValue("");
                }
            }
            // The header row is written once, while handling the first map, at index sheetTitle -
            // 1, so sheetTitle 1 gives the top row. An empty list therefore produces a sheet with
            // neither data nor a header.
            if (i == 0) {
                index = 0;
                row = sheet.createRow(sheetTitle - 1);
                for (String str : colNames.keySet()) {
                    cell = row.createCell(index++);
                    cell.setCellValue(colNames.get(str));
                }
            }
        }

        return wb;
    }

    @SuppressWarnings("unchecked")
    private XSSFWorkbook get2007ExcelByteArray(List<Map> lm, int sheetStartLine, int sheetTitle, String sheetName, Map<String, String> colNames) {
        // Same layout as the 2003 builder, but built with the XSSF classes for the .xlsx format.
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet();
        wb.setSheetName(0, sheetName);

        XSSFRow row = null;
        XSSFCell cell = null;
        String value = null;
        for (int i = 0; i < lm.size(); i++) {
            // Same row placement as in the 2003 builder: the first map goes to index
            // sheetStartLine - 1.
            row = sheet.createRow(i + sheetStartLine - 1);
            Map map = lm.get(i);
            int index = 0;
            for (String str : colNames.keySet()) {
                cell = row.createCell(index++);
                if (map.get(str) != null) {
                    value = map.get(str).toString();
                    cell.setCellValue(value);
                } else {
                    cell.setCellValue("");
                }
            }
            if (i == 0) {
                index = 0;
                row = sheet.createRow(sheetTitle - 1);
                for (String str : colNames.keySet()) {
                    cell = row.createCell(index++);
                    cell.setCellValue(colNames.get(str));
                }
            }
        }

        return wb;
    }

}
