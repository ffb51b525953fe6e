/*
 * Reads one sheet of an Excel workbook from a message payload and turns it into plain Java
 * collections, following the "deployMapping" map in the properties. execute opens the payload as a
 * stream, loads the workbook and picks the sheet by 1-based index or by name. It then fills a map
 * from fixed cells ("cell") and a list of row maps from a repeating block ("loop"). Column letters
 * become zero-based indexes through generateCol and header texts through generateColBycellName.
 * Every cell is read as text by getCellString, and typeConvert then stores it as the configured
 * type.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.util.ExcelDate;
import com.vellelia.dee.web.util.CaseInsensitiveHashMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.UnsupportedDataTypeException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.util.Assert;

/**
 * 读取XLS对象为Map或者List
 *
 */
public class XlsToListOrMapSimpleTransformer implements DeeTransformer {

    /**
     * Maps each letter to its zero-based column position, a=0 through z=25, and generateCol builds
     * one- and two-letter column indexes from it; the entries are added in an instance initializer
     * of an anonymous subclass.
     */
    private Map lettersDigitalMapping = new CaseInsensitiveHashMap() {
        {
            put("a", 0);
            put("b", 1);
            put("c", 2);
            put("d", 3);
            put("e", 4);
            put("f", 5);
            put("g", 6);
            put("h", 7);
            put("i", 8);
            put("j", 9);
            put("k", 10);
            put("l", 11);
            put("m", 12);
            put("n", 13);
            put("o", 14);
            put("p", 15);
            put("q", 16);
            put("r", 17);
            put("s", 18);
            put("t", 19);
            put("u", 20);
            put("v", 21);
            put("w", 22);
            put("x", 23);
            put("y", 24);
            put("z", 25);
        }
    };

    /**
     * Returns the row list alone when only loop rows were parsed and the cell map alone when only
     * cells were parsed. Otherwise, including when both are empty, it returns a map holding both
     * under "cell" and "loop". Any failure inside the try is rethrown as one RuntimeException with
     * the original as its cause.
     */
    @Override
    public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
        Map deployMapping = (Map) properties.get("deployMapping");
        Object payload = message.getPayload();
        // This check runs outside the try, so a null payload raises Spring's
        // IllegalArgumentException directly rather than the wrapped parse error.
        Assert.notNull(payload, "当前消息Payload内容为空");
        try {
            InputStream data = null;
            // Only a File is opened here; byte arrays are wrapped and streams are used as given.
            // read closes the stream, including a caller's own InputStream, once the workbook is
            // loaded.
            if (payload instanceof File) {
                data = new FileInputStream((File) payload);
            } else if (payload instanceof byte[]) {
                data = new ByteArrayInputStream((byte[]) payload);
            } else if (payload instanceof InputStream) {
                data = (InputStream) payload;
            } else {
                throw new UnsupportedDataTypeException("[XlsToListOrMapSimpleTransformer]不支持消息类型为["
                        + payload.getClass() + "]");
            }
            Object cellMapping = deployMapping.get("cell");
            Object lineMapping = deployMapping.get("loop");
            // Both values go through toString, so the configuration may hold them as numbers or as
            // strings.
            String sheetName = deployMapping.get("name") == null ? null : deployMapping.get("name").toString();
            String sheetIndex = deployMapping.get("index") == null ? null : deployMapping.get("index").toString();
            Workbook workbook = read(data);
            Sheet sheet = null;
            // An index takes precedence over a name when both are set and is 1-based, so "1"
            // selects getSheetAt(0); a name with no matching sheet leaves sheet null.
            if (sheetIndex != null && sheetIndex.trim().length() != 0) {
                sheet = workbook.getSheetAt(Integer.parseInt(sheetIndex) - 1);
            } else if (sheetName != null && sheetName.trim().length() != 0) {
                sheet = findSheet(workbook, sheetName);
            } else {
                throw new RuntimeException("[XlsToListOrMapSimpleTransformer]未设置需要解析的sheet的名称或者Index");
            }

            Map parsedCellMappingMap = new HashMap();
            if (cellMapping != null) {
                // Each entry holds row (1-based), col (one or two letters), mapping, type and
                // isnull; for example row 2 with col "B" reads sheet.getRow(1).getCell(1).
                List<Map> mappingList = (List) cellMapping;
                for (int i = 0; i < mappingList.size(); i++) {
                    Integer rowno = Integer.valueOf(String.valueOf(mappingList.get(i).get("row")));
                    String colno = String.valueOf(mappingList.get(i).get("col"));
                    String mappingName = String.valueOf(mappingList.get(i).get("mapping"));
                    String mappingType = String.valueOf(mappingList.get(i).get("type"));
                    // A missing "isnull" key becomes the string "null", which is not "false", so
                    // that cell is allowed to be empty.
                    String allowNull = String.valueOf(mappingList.get(i).get("isnull"));

                    // 取Excel具体的单元格信息
                    Row row = sheet == null ? null : sheet.getRow(rowno - 1);
                    // row.getCell receives the zero-based index from generateCol. A missing sheet
                    // or row gives no cell, so the value is treated as empty.
                    Cell cell = row == null ? null : row.getCell(Integer.valueOf(generateCol(colno)));

                    String cellStringValue = getCellString(cell);
                    // Only an explicit "false", in any case, turns a missing or empty cell into an
                    // error; the check uses the untrimmed text, so a whitespace-only cell passes
                    // here but is still dropped by typeConvert.
                    if ("false".equalsIgnoreCase(allowNull)
                            && (cellStringValue == null || "".equals(cellStringValue))) {
                        throw new RuntimeException("EXCEL文件中第[" + rowno + "]行，第[" + colno + "]列不能为空");
                    }
                    // 根据类型转换
                    typeConvert(cellStringValue, parsedCellMappingMap, mappingName, mappingType);
                }

            }
            List parsedLineMappingList = new ArrayList();
            if (lineMapping != null) {
                // The loop block holds title (1-based header row), startLine (1-based first data
                // row, cast to String below), endConditions and a list of column mappings, each
                // with col, mapping, type and isnull.
                Map lineMappingMap = (Map) lineMapping;
                Object title = lineMappingMap.get("title");
                Object startLine = lineMappingMap.get("startLine");
                Object endConditions = lineMappingMap.get("endConditions");
                Object list = lineMappingMap.get("list");

                if (list != null) {
                    List lineMappingList = (List) list;
                    if (!lineMappingList.isEmpty()) {

                        if (startLine == null) {
                            throw new RuntimeException("EXCEL解析起始行不能为空");
                        }
                        // 提前计算Excel标题下标
                        for (int j = 0; j < lineMappingList.size(); j++) {
                            Map lineMap = (Map) lineMappingList.get(j);
                            String col = (String) lineMap.get("col");

                            //判断是否纯字母列名
                            Pattern p = Pattern.compile("^[A-Za-z]+$");
                            Matcher m = p.matcher(col);
                            Integer colIndex = null;
                            // A col that is not purely letters must be found as header text in the
                            // title row. Pure letters are used as a sheet column directly only
                            // when no title is set; with a title they are also searched as header
                            // text. For example, title "1" with col "Amount" scans row index 0 for
                            // a cell reading "amount" in any case.
                            if (!m.find()) {
                                if (title == null || title.toString().trim().length() == 0) {
                                    throw new RuntimeException("EXCEL解析标题行不能为空");
                                }
                                String f = generateColBycellName((Integer.parseInt(title.toString()) - 1) + ":" + col, sheet);
                                if (f == null) {
                                    throw new RuntimeException("在EXCEL解析标题行中不存在列名[" + col + "]");
                                }
                                colIndex = Integer.valueOf(f);
                            } else {
                                if (title == null || title.toString().trim().length() == 0) {
                                    colIndex = Integer.valueOf(generateCol(col));
                                } else {
                                    String f = generateColBycellName((Integer.parseInt(title.toString()) - 1) + ":" + col, sheet);
                                    if (f == null) {
                                        throw new RuntimeException("在EXCEL解析标题行中不存在列名[" + col + "]");
                                    }
                                    colIndex = Integer.valueOf(f);
                                }
                            }
                            // The index is written back into the caller's mapping entry, so the
                            // configuration map is changed and the row loop reads it without
                            // resolving it again.
                            lineMap.put("colIndex", colIndex);
                        }
                        // startLine "3" starts at row index 2, which is Excel row 3. The loop
                        // stops at the first missing row or the first row meeting an end
                        // condition, and that row itself is not parsed. Otherwise it stops after
                        // row index 65535.
                        for (int k = Integer.parseInt((String) startLine) - 1; k <= 65535; k++) {

                            Map lineParsedMap = new HashMap();
                            // 取一行记录
                            Row row = sheet.getRow(k);
                            // 满足结束条件或者文件读取完毕
                            boolean end = checkEndCondition((String) endConditions, row);
                            if (end) {
                                break;
                            }
                            for (int l = 0; l < lineMappingList.size(); l++) {
                                Map lineMap = (Map) lineMappingList.get(l);
                                String mapping = (String) lineMap.get("mapping");
                                String type = (String) lineMap.get("type");
                                String isnull = (String) lineMap.get("isnull");
                                Integer colIndex = (Integer) lineMap.get("colIndex");//将标题行提前计算，不在for循环中
                                // A value that does not parse, such as text in an "integer"
                                // column, throws NumberFormatException here and aborts the whole
                                // parse.
                                String cellStringValue = getCellString(row.getCell(colIndex));
                                typeConvert(cellStringValue, lineParsedMap, mapping, type);
                                if ("false".equalsIgnoreCase(isnull)
                                        && (cellStringValue == null || "".equals(cellStringValue))) {
                                    throw new RuntimeException("EXCEL文件中第[" + (k + 1) + "]行，第["
                                            + lineMap.get("col") + "]列不能为空");
                                }

                            }
                            // A row whose mapped cells are all blank, or whose types are all
                            // unrecognised, gives an empty map and is left out of the list.
                            if (!lineParsedMap.isEmpty()) {
                                lineParsedMap.put("bokedee_parsed_excel_line_no", row.getRowNum() + 1); // 解析出来的行添加一个excel行号，来做为唯一标志
                                parsedLineMappingList.add(lineParsedMap);
                            }
                        }
                    }
                }
            }
            // For example, a configuration with only a loop block that yields three rows returns a
            // List of three maps. If both blocks produce data, the result is {"cell": {...},
            // "loop": [...]}.
            if ((parsedCellMappingMap.size() == 0) && (parsedLineMappingList.size() != 0)) {
                return parsedLineMappingList;
            } else if ((parsedCellMappingMap.size() != 0) && (parsedLineMappingList.size() == 0)) {
                return parsedCellMappingMap;
            } else {
                Map map = new HashMap();
                map.put("cell", parsedCellMappingMap);
                map.put("loop", parsedLineMappingList);
                return map;
            }
        } catch (Exception e) {
            throw new RuntimeException("EXCEL解析出现异常", e);
        }

    }

    /**
     * Blank or whitespace-only text puts nothing, so the key is absent rather than null, and an
     * unrecognised type also puts nothing. Type names match in any case. Numbers are parsed from
     * the untrimmed text, so " 12" fails. Boolean gives true only for "true" in any case, so "yes"
     * becomes false.
     */
    private void typeConvert(String cellStringValue, Map parsedCellMappingMap, String mappingName, String mappingType) {
        if (cellStringValue != null && !"".equals(cellStringValue.trim())) {
            if ("date".equalsIgnoreCase(mappingType)) {
                parsedCellMappingMap.put(mappingName, ExcelDate.parseDate(cellStringValue));
            } else if ("double".equalsIgnoreCase(mappingType)) {
                parsedCellMappingMap.put(mappingName, Double.parseDouble(cellStringValue));
            } else if ("integer".equalsIgnoreCase(mappingType)) {
                parsedCellMappingMap.put(mappingName, Integer.parseInt(cellStringValue));
            } else if ("string".equalsIgnoreCase(mappingType)) {
                parsedCellMappingMap.put(mappingName, cellStringValue);
            } else if ("long".equalsIgnoreCase(mappingType)) {
                parsedCellMappingMap.put(mappingName, Long.parseLong(cellStringValue));
            } else if ("Boolean".equalsIgnoreCase(mappingType)) {
                parsedCellMappingMap.put(mappingName, Boolean.parseBoolean(cellStringValue));
            }
        }

    }

    /**
     * Returns null for a missing cell and for blank and error cells, which fall to the default
     * branch. Date-formatted cells are numeric in POI, so they come back as the text of their
     * serial number.
     */
    private String getCellString(Cell cell) {
        String dataString = null;
        if (cell != null) {
            switch (cell.getCellType()) {
                case Cell.CELL_TYPE_STRING:
                    dataString = cell.getRichStringCellValue().getString();
                    break;
                case Cell.CELL_TYPE_NUMERIC:
                    dataString = readNumericCell(cell);
                    break;
                case Cell.CELL_TYPE_BOOLEAN:
                    dataString = Boolean.toString(cell.getBooleanCellValue());
                    break;
                // A formula cell is read according to the type of its cached result; an error
                // result gives no value.
                case Cell.CELL_TYPE_FORMULA:
                    if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
                        dataString = cell.getRichStringCellValue().getString();
                    } else if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_BOOLEAN) {
                        dataString = Boolean.toString(cell.getBooleanCellValue());
                    } else if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_NUMERIC) {
                        dataString = readNumericCell(cell);
                    }
                    break;
                default:
                    break;
            }
        }

        return (dataString);
    }

    /**
     * Whole numbers lose the ".0", so 42.0 becomes "42", while 3.5 stays "3.5". A value outside
     * int range fails the cast test because the cast saturates; 12345678901.0 then gives
     * Double.toString text "1.2345678901E10".
     */
    private String readNumericCell(Cell cell) {
        String dataString = null;
        double value = cell.getNumericCellValue();
        if ((int) value == value) {
            dataString = Integer.toString((int) value);
        } else {
            dataString = Double.toString(cell.getNumericCellValue());
        }
        // Exponent text is rewritten in plain digits with up to 30 fraction digits, using the
        // default locale. With comma grouping, "12,345,678,901" becomes "12345678901" once the
        // commas are removed, and "1.0E-5" becomes "0.00001".
        if (dataString.contains("E")) {
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(30);
            String str = formatter.format(cell.getNumericCellValue());
            str = str.replaceAll(",", "");
            return str;
        } else {
            return dataString;
        }
    }

    // 检查endcondition
    private boolean checkEndCondition(String endCondition, Row row) {
        // A missing row always ends the loop, even when no end conditions are configured.
        if (row == null) {
            return true;
        }
        if (endCondition == null || endCondition.trim().length() == 0) {
            return false;
        }
        // Conditions are comma-separated "column=value" pairs, and any one match ends the loop.
        // For example, "A=null,C=END" stops at a row whose column A is empty or whose column C
        // reads exactly END, case-sensitive. Each pair needs a non-empty value after "=", because
        // split drops a trailing empty part.
        String[] endConditions = endCondition.split(",");
        for (int i = 0; i < endConditions.length; i++) {
            // 0=null
            String[] conditionEquals = endConditions[i].split("=");

            String colIndex = generateCol(conditionEquals[0]);
            Cell cell = row.getCell(Integer.parseInt(colIndex));

            String cellValue = getCellString(cell);

            // The literal "null", in any case, matches any cell that getCellString turns into
            // null: missing, blank or an error.
            if (conditionEquals[1].equals(cellValue)
                    || (conditionEquals[1].equalsIgnoreCase("null") && cellValue == null)) {
                return true;
            }
        }

        return false;

    }

    /**
     * Returns the zero-based column index as a String, which callers parse. Two letters give
     * (first+1)*26+second, so "AA" gives 1*26+0 = 26, "AZ" gives 51, "BA" gives 52 and "ZZ" gives
     * 701. Three or more characters throw, and a single character not in the table yields "null",
     * which fails when parsed.
     */
    private String generateCol(String colName) {
        // 如果是一个字母
        if (colName.length() == 1) {
            return String.valueOf(lettersDigitalMapping.get(colName));
        }
        // 如果是两个字母,或者两个字符
        else if (colName.length() == 2) {
            String one = String.valueOf(colName.charAt(0));
            String tow = String.valueOf(colName.charAt(1));
            Integer fnum = Integer.valueOf(String.valueOf(lettersDigitalMapping.get(one))) + 1;
            Integer snum = Integer.valueOf(String.valueOf(lettersDigitalMapping.get(tow)));
            Integer colIndex = fnum * 26 + snum;
            return String.valueOf(colIndex);

        } else {
            throw new RuntimeException("The colName[" + colName + "] is more than 2 character.");
        }
    }

    /**
     * cellName is "rowIndex:headerText" with a zero-based row index. The method scans the first
     * 256 cells of that row and returns the first index whose trimmed text equals the header
     * ignoring case, or null if none does, so headers further right are never found.
     */
    private String generateColBycellName(String cellName, Sheet sheet) {
        String[] splitCel = cellName.split(":");
        Row row = sheet.getRow(Integer.valueOf(splitCel[0]));
        for (int i = 0; i < 256; i++) {
            Cell cell = row.getCell(Short.valueOf(String.valueOf(i)));
            String value = getCellString(cell);
            if (value != null && splitCel[1].equalsIgnoreCase(value.trim())) {
                return String.valueOf(i);
            }
        }
        return null;
    }

    /**
     * WorkbookFactory detects .xls or .xlsx from the content. try-with-resources closes the stream
     * even when parsing fails, so a caller's stream cannot be read again afterwards.
     */
    private Workbook read(InputStream inputXLS) throws IOException, InvalidFormatException {
        try (InputStream is = inputXLS) {
            Workbook workbook = WorkbookFactory.create(is);
            for (int sheetNo = 0; sheetNo < workbook.getNumberOfSheets(); sheetNo++) {
                readSheet(workbook, sheetNo);
            }
            return workbook;
        }
    }

    /**
     * Returns the first sheet whose name matches ignoring case, or null when none does.
     */
    private Sheet findSheet(Workbook workbook, String sheetName) {
        for (int sheetNo = 0; sheetNo < workbook.getNumberOfSheets(); sheetNo++) {
            Sheet sheet = workbook.getSheetAt(sheetNo);
            String sheetN = workbook.getSheetName(sheetNo);
            if (sheetN.equalsIgnoreCase(sheetName)) {
                return sheet;
            }
        }
        return null;
    }

    /**
     * Returns the name of the sheet at the given zero-based position.
     */
    private String readSheet(Workbook workbook, int sheetNo) {
        String sheetName = workbook.getSheetName(sheetNo);
        return sheetName;
    }

}
