/*
 * Parses an Excel workbook from the message payload (a File, byte array or InputStream) into maps
 * and lists, driven by the "deployMapping" property. For each configured entry, execute picks a
 * sheet by one-based index or by name. It reads fixed cells, addressed by row and column letter,
 * into one map, and reads a block of rows from a start line into a list of maps until an end
 * condition or a missing row. getCellString and readNumericCell produce cell text, typeConvert
 * turns that text into typed values, and generateCol or generateColBycellName turn column letters
 * or header text into zero-based column indexes.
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
import java.util.Iterator;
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
 * EXCEL解析
 * 配置内容：
 * {"sheet1":
 *    {"name":"...","index":"1",
 *     "cell":[{"row":"1","col":"c","mapping":"name","type":"string","isnull":"true"}], //按行列定位单元格
 *     "loop":{"title":"1","list":[{"col":"a","mapping":"bh","type":"string","isnull":"false"}],"startLine":"2","endConditions":"a=null"}}, //从起始行循环读取多行数据
 * ......}
 * 返回结果：每个配置项对应一个结果，只有cell结果时为Map，只有loop结果时为List，否则为{"cell":Map,"loop":List}
 */
public class XlsToListOrMapMutilSimpleTransformer implements DeeTransformer {

        //列字母到列索引的映射
        private Map lettersDigitalMapping = new CaseInsensitiveHashMap() {{
            // Zero-based POI column index for each single column letter, a=0 to z=25; generateCol
            // combines two lookups for columns after z.
            put("a",0);put("b",1);put("c",2);put("d",3);put("e",4);
            put("f",5);put("g",6);put("h",7);put("i",8);put("j",9);
            put("k",10);put("l",11);put("m",12);put("n",13);put("o",14);
            put("p",15);put("q",16);put("r",17);put("s",18);put("t",19);
            put("u",20);put("v",21);put("w",22);put("x",23);put("y",24);
            put("z",25);
        }};

        @SuppressWarnings("static-access")
        @Override
        public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
            // Each entry maps a result key to one sheet's configuration with optional "name",
            // "index", "cell" and "loop" parts; a null mapping fails at the iterator below and
            // surfaces as the wrapped exception.
            Map deployMapping = (Map)properties.get("deployMapping");
            Object payload = message.getPayload();
            Assert.notNull(payload, "当前消息Payload内容为空");
            InputStream data = null;//Excel内容

            // Every failure inside, including the validation RuntimeExceptions thrown below, is
            // rethrown as one RuntimeException that keeps the original as its cause.
            try {
                if(payload instanceof File) {
                    data = new FileInputStream((File)payload);
                }else if(payload instanceof byte[]) {
                    data = new ByteArrayInputStream((byte[])payload);
                }else if(payload instanceof InputStream) {
                    data = (InputStream)payload;
                }else {
                    throw new UnsupportedDataTypeException("[XlsToListOrMapMutilSimpleTransformer]不支持消息类型为[" + payload.getClass() + "]");
                }

                // read closes the stream once the workbook is built, including an InputStream
                // handed in as the payload, so the payload stream is consumed and closed here.
                Workbook workbook = this.read(data);//文档对象

                Iterator it = deployMapping.entrySet().iterator();
                Map<String,Object> parseMap = new HashMap<String,Object>();

                //循环整个sheet配置映射集合
                while(it.hasNext()){
                    //sheet name
                    Map.Entry entry = (Map.Entry)it.next();
                    String key = (String) entry.getKey();

                    Map deployMap =  (Map) entry.getValue();
                    Object cellMapping = deployMap.get("cell");//单元格 配置
                    Object lineMapping = deployMap.get("loop");//行 配置
                    String sheetName = deployMap.get("name") == null ? null : deployMap.get("name").toString();//名称
                    String sheetIndex = deployMap.get("index") == null ? null : deployMap.get("index").toString();//索引

                    Sheet sheet = null;

                    // Index wins over name when both are set. It is one-based, so "1" opens the
                    // first sheet through getSheetAt(0). An unknown name leaves sheet null, which
                    // the cell lookups below read as empty cells.
                    if (sheetIndex != null && sheetIndex.trim().length()!=0) {
                        sheet = (Sheet) workbook.getSheetAt(Integer.parseInt(sheetIndex)-1);
                    }else if(sheetName != null && sheetName.trim().length()!=0){
                        sheet = this.findSheet(workbook, sheetName);
                    }else{
                        throw new RuntimeException("[XlsToListOrMapMutilSimpleTransformer]未设置需要解析的sheet的名称或者Index");
                    }
                    Map parsedCellMappingMap = new HashMap();

                    //开始处理cell单元格配置
                    if(cellMapping !=null){
                        List<Map> mappingList = (List)cellMapping;
                        //循环cell映射配置
                        for(int i = 0; i < mappingList.size(); i++){
                            // Rows are one-based in configuration. Missing keys become the text
                            // "null" through String.valueOf, so a missing "isnull" allows empty
                            // values while a missing "row" fails to parse.
                            Integer rowno = Integer.valueOf(String.valueOf(mappingList.get(i).get("row")));
                            String colno =  String.valueOf(mappingList.get(i).get("col"));
                            String mappingName = String.valueOf(mappingList.get(i).get("mapping"));
                            String mappingType =  String.valueOf(mappingList.get(i).get("type"));
                            String allowNull =  String.valueOf(mappingList.get(i).get("isnull"));
                            Row row = sheet == null ? null : sheet.getRow(rowno-1);
                            Cell cell = row == null ? null : row.getCell(Integer.valueOf(this.generateCol(colno)));

                            String cellStringValue =  this.getCellString(cell);

                            // Only the literal "false" makes a cell mandatory. The check runs
                            // before conversion and does not trim, so a whitespace-only cell
                            // passes it, yet typeConvert stores nothing for it.
                            if("false".equalsIgnoreCase(allowNull)){
                                if(cellStringValue == null || "".equals(cellStringValue)){
                                    throw new RuntimeException("EXCEL文件中第["+rowno +"]行，第["+colno +"]列不能为空");
                                }
                            }

                            // Blank cells add no key at all, so the result map holds only the
                            // mappings that had values.
                            this.typeConvert(cellStringValue,parsedCellMappingMap,mappingName,mappingType);
                        }
                    }

                    //处理行配置开始

                    List parsedLineMappingList = new ArrayList();

                    if(lineMapping!=null){
                        Map lineMappingMap = (Map)lineMapping;
                        Object title = lineMappingMap.get("title");//标题行
                        Object startLine = lineMappingMap.get("startLine");//起始行
                        Object endConditions = lineMappingMap.get("endConditions");
                        Object list = lineMappingMap.get("list");//表格列头配置

                        if(list!=null){
                            List lineMappingList = (List)list;//行映射列表集合

                            if(!lineMappingList.isEmpty()){
                                // A start line is needed only when there are column mappings to
                                // read.
                                if(startLine == null){
                                    throw new RuntimeException("EXCEL解析起始行不能为空");
                                }
                                //处理行映射列表集合，定位列索引
                                for(int j=0;j<lineMappingList.size();j++){
                                    Map lineMap = (Map)lineMappingList.get(j);
                                    String col =(String) lineMap.get("col");

                                    // Without a title row, a letter column is used directly, e.g.
                                    // "c" -> 2. With a title row, every column, even one written
                                    // as letters, is looked up as header text in that row. For
                                    // example, col "Name" with title "1" searches row index 0 for
                                    // a cell reading "Name". Column text that is not letters
                                    // always needs a title row.
                                    Pattern pattern=Pattern.compile("^[A-Za-z]+$");
                                    Matcher matcher=pattern.matcher(col);
                                    Integer colIndex = null;

                                    if(!matcher.find()){
                                        //不是字母，是列名称
                                        if(title == null || title.toString().trim().length() == 0){
                                          throw new RuntimeException("EXCEL解析标题行不能为空");
                                        }else{
                                            String colIndexText = this.generateColBycellName((Integer.parseInt((title.toString()))-1)+":"+col, sheet);
                                            if(colIndexText == null) throw new RuntimeException("在EXCEL解析标题行中不存在列名["+col+"]");
                                            colIndex = Integer.valueOf(colIndexText);
                                        }
                                    }else{
                                       if(title == null || title.toString().trim().length() == 0){
                                          colIndex = Integer.valueOf(this.generateCol(col));
                                        }else{
                                          String colIndexText = this.generateColBycellName((Integer.parseInt((title.toString()))-1)+":"+col, sheet);
                                          if(colIndexText == null) throw new RuntimeException("在EXCEL解析标题行中不存在列名["+col+"]");
                                          colIndex = Integer.valueOf(colIndexText);
                                        }
                                    }

                                    // The resolved index is written back into the configuration
                                    // map itself, so the row loop can read it and later runs see
                                    // the entry already carrying colIndex.
                                    lineMap.put("colIndex", colIndex);
                                }

                               //表格数据行，映射成parsedExcelMap内容
                               int rowNumStart=Integer.parseInt((String) startLine);

                                // k is zero-based and starts at startLine-1. The bound stops at
                                // index 65535, i.e. at most 65536 rows, unless checkEndCondition
                                // ends the loop first on a missing row or a matching condition.
                                for(int k=rowNumStart-1;k<=65535;k++){
                                   Map lineParsedMap = new HashMap();
                                   Row row = sheet.getRow(k);
                                   boolean end = this.checkEndCondition((String)endConditions,row);
                                   if(end){//满足终止条件
                                       break;
                                   }
                                   for(int l=0;l<lineMappingList.size();l++){
                                        Map lineMap = (Map)lineMappingList.get(l);
                                        String mapping =(String) lineMap.get("mapping");
                                        String type =(String) lineMap.get("type");
                                        String isnull =(String) lineMap.get("isnull");
                                        Integer colIndex =(Integer) lineMap.get("colIndex");
                                        // row is not null here, because checkEndCondition returns
                                        // true for a missing row.
                                        String cellStringValue =  this.getCellString(row.getCell(colIndex));
                                        this.typeConvert(cellStringValue,lineParsedMap,mapping,type);
                                        // Here conversion runs before the mandatory check, so an
                                        // unparsable value fails with a parse error before the
                                        // empty check is reached.
                                        if("false".equalsIgnoreCase(isnull)){
                                            if(cellStringValue == null || "".equals(cellStringValue)){
                                                throw new RuntimeException("EXCEL文件中第["+(k+1) +"]行，第["+lineMap.get("col") +"]列不能为空");
                                            }
                                        }
                                    }
                                   // A row whose mapped cells are all blank is skipped without
                                   // ending the loop. Kept rows get their one-based sheet row
                                   // number under "bokedee_parsed_excel_line_no".
                                   if(!lineParsedMap.isEmpty()){
                                       lineParsedMap.put("bokedee_parsed_excel_line_no", row.getRowNum()+1);//扩展当前行号
                                       parsedLineMappingList.add(lineParsedMap);
                                    }
                                }
                           }
                        }
                    }
                    //处理行配置结束

                    //处理一个sheet页结束

                    if(parsedCellMappingMap.size() == 0 && parsedLineMappingList.size() != 0){
                         parseMap.put(key,parsedLineMappingList);
                    }else if(parsedCellMappingMap.size() != 0 && parsedLineMappingList.size() == 0){
                         parseMap.put(key,parsedCellMappingMap);
                    }else{
                         Map map = new HashMap();
                         map.put("cell", parsedCellMappingMap);
                         map.put("loop", parsedLineMappingList);
                         parseMap.put(key,map);
                    }
                }
                 return parseMap;
            }catch (Exception e) {
                throw new RuntimeException("EXCEL解析出现异常", e);
            }
        }

    /**
     * Stores nothing for null or whitespace-only text, or for an unlisted type; type names match
     * ignoring case. Number parsing can throw, e.g. "3.5" as integer. readNumericCell writes 3.0
     * as "3", so whole numbers suit integer and long. Boolean yields true only for "true" ignoring
     * case, and "date" text is handed to ExcelDate.parseDate.
     */
    private void typeConvert(String cellStringValue,Map parsedCellMappingMap,String mappingName,String mappingType){
        if(cellStringValue!=null && !"".equals(cellStringValue.trim())){
            if("date".equalsIgnoreCase(mappingType)){
              parsedCellMappingMap.put(mappingName,ExcelDate.parseDate(cellStringValue));
            }else if("double".equalsIgnoreCase(mappingType)){
              parsedCellMappingMap.put(mappingName,Double.parseDouble(cellStringValue));
            }else if("integer".equalsIgnoreCase(mappingType)){
              parsedCellMappingMap.put(mappingName,Integer.parseInt(cellStringValue));
            }else if("string".equalsIgnoreCase(mappingType)){
              parsedCellMappingMap.put(mappingName,cellStringValue);
            }else if("long".equalsIgnoreCase(mappingType)){
              parsedCellMappingMap.put(mappingName,Long.parseLong(cellStringValue));
            }else if("Boolean".equalsIgnoreCase(mappingType)){
              parsedCellMappingMap.put(mappingName,Boolean.parseBoolean(cellStringValue));
            }
        }
    }

    /** * 取单元格的值
     * * @param cell 单元格对象
     * * @return 单元格文本，不支持的类型返回null
     */
    private String getCellString(final Cell cell) {
        // Returns null for a null cell and for blank, error and other unlisted types. Formula
        // cells use their cached result, so no formula is evaluated, and a cached error or blank
        // result also gives null.
        String dataString = null;

        if(cell != null) {
            switch (cell.getCellType()) {
               case Cell.CELL_TYPE_BOOLEAN:
                    // boolean
                    dataString = cell.getBooleanCellValue()+"";
                    break;
                case Cell.CELL_TYPE_NUMERIC:
                    // 数值
                    dataString = this.readNumericCell(cell);
                    break;
                case Cell.CELL_TYPE_STRING:
                    // 字符串
                    dataString = cell.getRichStringCellValue().getString();
                    break;
                case Cell.CELL_TYPE_FORMULA:
                    // 公式
                    if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_NUMERIC) {
                        dataString = this.readNumericCell(cell);
                    } else if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
                        dataString = cell.getRichStringCellValue().getString();
                    } else if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_BOOLEAN) {
                        dataString = cell.getBooleanCellValue()+"";
                    }
                    break;
               default:
                    break;
            }
        }
        return dataString;

    }

    /**
     * 读取数值单元格，避免科学计数法
     *
     * @param cell
     * @return
     */
    private String readNumericCell(Cell cell) {
        String dataString;
        double value = cell.getNumericCellValue();
        // Whole values that fit an int lose the fraction, e.g. 12.0 -> "12"; others use
        // Double.toString, e.g. 0.5 -> "0.5". Very large or tiny values come out in E notation,
        // e.g. 1.0E10. The branch below rewrites these with NumberFormat in the default locale,
        // giving "10,000,000,000" and then "10000000000" once commas are removed.
        if (value == (int)value) {
            dataString = Integer.toString((int)value);//整数值不带小数位
        }else {
            dataString =  Double.toString(cell.getNumericCellValue());
        }

        if(dataString.contains("E")){
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(30);
            String str = formatter.format(cell.getNumericCellValue());
            str = str.replaceAll(",", "");
            return str;
        }
        return dataString;
    }

    /**
     * A missing row ends the row loop; otherwise an empty condition never ends it. Conditions are
     * comma-separated "column=value" pairs, and any one match ends the loop. "a=null" matches when
     * column a reads as null (missing, blank or unsupported cell), and "b=END" matches when column
     * b reads exactly "END". Each pair needs text after "=", since a bare "a=" splits into one
     * part and fails with an index error.
     */
    private boolean checkEndCondition(String endCondition,Row row){
        if(row==null){
            return true;
        }
        if(endCondition == null || endCondition.trim().length()==0){
            return false;
        }else{
            //endConditions
            String[] endConditions = endCondition.split(",");
            for(int i=0;i<endConditions.length;i++){
                String[] conditionEquals = endConditions[i].split("=");
                String colIndex= this.generateCol(conditionEquals[0]);
                Cell cell = row.getCell(Integer.parseInt(colIndex));
                String cellValue = this.getCellString(cell);
                if(conditionEquals[1].equals(cellValue)){
                    return true;
                }else if(conditionEquals[1].equalsIgnoreCase("null") && cellValue == null){
                    return true;
                }
            }
            return false;
        }
    }

    //列字母转换为列索引
    private String generateCol(String colName){
        //colName is letter.
        if(colName.length()==1){
            // One letter maps directly, e.g. "c" -> "2"; a letter not in the map comes back as the
            // text "null", which callers then fail to parse.
            return String.valueOf(lettersDigitalMapping.get(colName));
        }else if(colName.length()==2){
            String one = String.valueOf(colName.charAt(0));
            String two = String.valueOf(colName.charAt(1));
            Integer fnum = Integer.valueOf(String.valueOf(lettersDigitalMapping.get(one)))+1;
            Integer snum = Integer.valueOf(String.valueOf(lettersDigitalMapping.get(two)));
            // With two letters, the first counts as a one-based multiple of 26 and the second is
            // added: "aa" -> 1*26+0 = 26, "ab" -> 27, "ba" -> 2*26+0 = 52.
            Integer colIndex = fnum*26+snum;
            return String.valueOf(colIndex);
        }else{
            //三位以上列在系统中不兼容
            throw new RuntimeException("The colName["+colName+"] is more than 2 character.");
        }
    }

    //根据列名称自动获取所属列
    private String generateColBycellName(String cellName,Sheet sheet){
        // cellName is "rowIndex:headerText" with a zero-based row. The scan checks the first 256
        // columns and returns the first whose trimmed text equals the header ignoring case, or
        // null when none does.
        String[] splitCel = cellName.split(":");
        Row row = sheet.getRow(Integer.valueOf(splitCel[0]));
        Cell cell = null;
        for (int i = 0; i < 256; i++) {
            cell = row.getCell((short)Short.valueOf(String.valueOf(i)));
            String value = this.getCellString(cell);
            if(value!=null && (splitCel[1]).equalsIgnoreCase(value.trim())){
               return String.valueOf(i);
            }
        }
        return null;
    }

    private Workbook read(InputStream inputXLS) throws IOException, InvalidFormatException {
        //输入新文件流处理
        try(InputStream is = inputXLS) {
            Workbook wb = null;
            // WorkbookFactory picks the workbook format from the stream content, and
            // try-with-resources closes the stream whether or not this succeeds.
            wb = WorkbookFactory.create(is);

            for (int sheetNo = 0; sheetNo < wb.getNumberOfSheets(); sheetNo++) {
                this.readSheet(wb, sheetNo);
            }
            return wb;
        }
    }

    private Sheet findSheet(Workbook wb,String sheetName) {
        // Returns the first sheet whose name matches ignoring case, or null when none does.
        for (int sheetNo = 0; sheetNo < wb.getNumberOfSheets(); sheetNo++) {
            Sheet sheet = wb.getSheetAt(sheetNo);
            String sheetN = wb.getSheetName(sheetNo);
            if(sheetN.equalsIgnoreCase(sheetName)){
                return sheet;
            }
        }
        return null;
    }
    private String readSheet(Workbook wb, int sheetNo) {
        String sheetName = wb.getSheetName(sheetNo);
        return sheetName;
    }
}
