package com.vellelia.dee.integration.transformer;

import static com.vellelia.dee.integration.transformer.Steps.map;
import static com.vellelia.dee.integration.transformer.Steps.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The steps that write and read Excel workbooks. */
@SuppressWarnings({ "unchecked", "rawtypes" })
class ExcelStepsTest {

    @TempDir
    Path dir;

    /** A sheet: a title in B1, a date in B2, a header in row 4, two lines and an end mark. */
    private static byte[] orderSheet() throws Exception {
        Workbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("order");
        sheet.createRow(0).createCell(1).setCellValue("订单");
        sheet.createRow(1).createCell(1).setCellValue(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
        Object[][] lines = { { "编码", "数量" }, { "A", 1 }, { "B", 2 }, { "end" } };
        for (int i = 0; i < lines.length; i++) {
            Row row = sheet.createRow(3 + i);
            for (int j = 0; j < lines[i].length; j++) {
                if (lines[i][j] instanceof Integer) {
                    row.createCell(j).setCellValue((Integer) lines[i][j]);
                } else {
                    row.createCell(j).setCellValue((String) lines[i][j]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    private static Map cells() {
        return map("name", "", "index", "1", "cell", Arrays.asList(
                map("row", 1, "col", "B", "mapping", "title", "type", "string", "isnull", "false"),
                map("row", 2, "col", "b", "mapping", "day", "type", "date", "isnull", "true")));
    }

    private static Map loop() {
        return map("name", "order", "index", "", "loop", map("title", "4", "startLine", "5", "endConditions", "A=end", "list",
                Arrays.asList(map("col", "编码", "mapping", "code", "type", "string", "isnull", "false"),
                        map("col", "数量", "mapping", "qty", "type", "integer", "isnull", "true"))));
    }

    @Test
    void listMapToXlsWritesTheTitleAndTheRows() throws Throwable {
        Map<String, String> colNames = new LinkedHashMap<>();
        colNames.put("code", "编码");
        colNames.put("qty", "数量");
        List rows = Arrays.asList(map("code", "A", "qty", 1), map("code", "B"));
        for (String type : new String[] { "2003", "2007" }) {
            InputStream xls = (InputStream) run("ListMapToXlsTransformer", rows, "sheetStartLine", 3, "sheetTitle", 2, "sheetName",
                    "data", "excelType", type, "colNames", colNames);
            Sheet sheet = WorkbookFactory.create(xls).getSheet("data");
            assertEquals("数量", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("1", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals("", sheet.getRow(3).getCell(1).getStringCellValue());
        }
    }

    @Test
    void xlsToListOrMapReadsCellsAndLines() throws Throwable {
        Map deploy = cells();
        deploy.putAll(loop());
        Map result = (Map) run("XlsToListOrMapSimpleTransformer", orderSheet(), "deployMapping", deploy);
        Map cell = (Map) result.get("cell");
        assertEquals("订单", cell.get("title"));
        assertEquals("2024-03-01", new SimpleDateFormat("yyyy-MM-dd").format(cell.get("day")));
        assertEquals(Arrays.asList(map("code", "A", "qty", 1, "bokedee_parsed_excel_line_no", 5),
                map("code", "B", "qty", 2, "bokedee_parsed_excel_line_no", 6)), result.get("loop"));
    }

    @Test
    void xlsToListOrMapMutilReadsEachConfig() throws Throwable {
        Path file = Files.write(dir.resolve("order.xls"), orderSheet());
        Map result = (Map) run("XlsToListOrMapMutilSimpleTransformer", file.toFile(), "deployMapping",
                map("head", cells(), "lines", loop()));
        assertEquals("订单", ((Map) result.get("head")).get("title"));
        assertEquals(2, ((List) result.get("lines")).size());
    }

    @Test
    void formulaCellsAreReadByTheirResult() throws Throwable {
        Workbook wb = new HSSFWorkbook();
        Row row = wb.createSheet("order").createRow(0);
        row.createCell(0).setCellFormula("\"A\"&\"1\"");
        row.createCell(1).setCellFormula("2*3");
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        Map deploy = map("name", "order", "index", "", "cell", Arrays.asList(
                map("row", 1, "col", "A", "mapping", "code", "type", "string", "isnull", "false"),
                map("row", 1, "col", "B", "mapping", "qty", "type", "integer", "isnull", "false")));
        Map expected = map("code", "A1", "qty", 6);
        assertEquals(expected, run("XlsToListOrMapSimpleTransformer", out.toByteArray(), "deployMapping", deploy));
        assertEquals(expected, ((Map) run("XlsToListOrMapMutilSimpleTransformer", out.toByteArray(), "deployMapping",
                map("head", deploy))).get("head"));
    }

    @Test
    void aSheetWithNoDataIsRefused() throws Throwable {
        Workbook wb = new HSSFWorkbook();
        wb.createSheet("order");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> run("XlsToListOrMapSimpleTransformer", out.toByteArray(), "deployMapping", cells()));
        assertEquals("EXCEL解析出现异常", e.getMessage());
        assertThrows(RuntimeException.class, () -> run("XlsToListOrMapMutilSimpleTransformer",
                new ByteArrayInputStream(out.toByteArray()), "deployMapping", map("lines", loop())));
    }

    @Test
    void beanToXlsFillsTheTemplate() throws Throwable {
        Workbook template = new HSSFWorkbook();
        template.createSheet("s").createRow(0).createCell(0).setCellValue("${order.no}");
        Path path = dir.resolve("template.xls");
        try (java.io.OutputStream out = Files.newOutputStream(path)) {
            template.write(out);
        }
        byte[] xls = (byte[]) run("BeanToXlsTransformer", map("order", map("no", "A1")), "template", path.toString());
        assertEquals("A1", WorkbookFactory.create(new ByteArrayInputStream(xls)).getSheetAt(0).getRow(0).getCell(0)
                .getStringCellValue());
    }
}
