/*
 * Holds the master data of one material (codes, names, unit names, dimensions, weights, price and
 * owner code mappings) and turns it into an XML string for a request parameter. Setters only store
 * values; getTextParams later reads every field in a fixed order, checks that code, name and the
 * owner mapping are present, and builds one MATERIAL element with one child per field. Text values
 * pass through escapeXml before they are inserted, while the Double fields are appended in their
 * Java string form. Nothing is checked at set time, so missing required data shows up only when
 * getTextParams runs.
 */
package com.vellelia.dee.api.domain;

import com.vellelia.dee.api.BokeDeeObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Material extends BokeDeeObject{
	/**
	 * Fixed serial version so instances serialized earlier still deserialize after recompiling;
	 * changing it makes those older streams fail to load.
	 */
	private static final long serialVersionUID = -4472319669456041222L;
	
	/*
	 * 物料编码
	 */
	private String code;
	
	/**
	 * code is required: getTextParams throws a RuntimeException before building anything when it
	 * is still null.
	 */
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * 物料名称
	 */
	private String name;
	/**
	 * 物料简称
	 */
	private String matShortName;
	/**
	 * 物料快速编码
	 */
	private String matHintCode;
	/**
	 * 物料英文名称
	 */
	private String matEnName;
	/**
	 * 物料规格
	 */
	private String matSpec;
	/**
	 * 物料条形码
	 */
	private String matBarcode;
	/**
	 * 物料生产厂商编码
	 */
	private String matCanufacturerCode;
	/**
	 * 物料生产周期数字
	 */
	private String matPeriod;
	/**
	 * 物料生产周期单位名称
	 */
	private String matPeriodUnit;
	/**
	 * 物料价格
	 */
	private Double matPrice;
	/**
	 * 物料类别编码
	 */
	private String matCategoryCode;
	/**
	 * 物料重量单位名称
	 */
	private String matWeightUnitName;
	/**
	 * 物料容积单位名称
	 */
	private String matCubageUnitName;
	/**
	 * 物料长度单位名称
	 */
	private String matLengthUnitName;
	/**
	 * 物料单位名称
	 */
	private String matUnitName;
	/**
	 * 物料长度
	 */
	private Double matLength;
	/**
	 * 物料宽度
	 */
	private Double matWidth;
	/**
	 * 物料高度
	 */
	private Double matHeight;
	/**
	 * 毛重
	 */
	private Double matGrossWeight;
	/**
	 * 净重
	 */
	private Double matNetWeight;
	/**
	 * 体积
	 */
	private Double matCubage;
	/**
	 * 商品与货主物料的对应信息
	 */
	private Map<String, String> omOwnerMaterialCodeMapping	=	new HashMap<String,String>();
	public String getMatBarcode() {
		return matBarcode;
	}
	public void setMatBarcode(String matBarcode) {
		this.matBarcode = matBarcode;
	}
	public String getMatCanufacturerCode() {
		return matCanufacturerCode;
	}
	public void setMatCanufacturerCode(String matCanufacturerCode) {
		this.matCanufacturerCode = matCanufacturerCode;
	}
	public String getMatCategoryCode() {
		return matCategoryCode;
	}
	public void setMatCategoryCode(String matCategoryCode) {
		this.matCategoryCode = matCategoryCode;
	}
	public Double getMatCubage() {
		return matCubage;
	}
	public void setMatCubage(Double matCubage) {
		this.matCubage = matCubage;
	}
	public String getMatCubageUnitName() {
		return matCubageUnitName;
	}
	public void setMatCubageUnitName(String matCubageUnitName) {
		this.matCubageUnitName = matCubageUnitName;
	}
	public String getMatEnName() {
		return matEnName;
	}
	public void setMatEnName(String matEnName) {
		this.matEnName = matEnName;
	}
	public Double getMatGrossWeight() {
		return matGrossWeight;
	}
	public void setMatGrossWeight(Double matGrossWeight) {
		this.matGrossWeight = matGrossWeight;
	}
	public Double getMatHeight() {
		return matHeight;
	}
	public void setMatHeight(Double matHeight) {
		this.matHeight = matHeight;
	}
	public String getMatHintCode() {
		return matHintCode;
	}
	public void setMatHintCode(String matHintCode) {
		this.matHintCode = matHintCode;
	}
	public Double getMatLength() {
		return matLength;
	}
	public void setMatLength(Double matLength) {
		this.matLength = matLength;
	}
	public String getMatLengthUnitName() {
		return matLengthUnitName;
	}
	public void setMatLengthUnitName(String matLengthUnitName) {
		this.matLengthUnitName = matLengthUnitName;
	}
	public Double getMatNetWeight() {
		return matNetWeight;
	}
	public void setMatNetWeight(Double matNetWeight) {
		this.matNetWeight = matNetWeight;
	}
	public String getMatPeriod() {
		return matPeriod;
	}
	public void setMatPeriod(String matPeriod) {
		this.matPeriod = matPeriod;
	}
	public String getMatPeriodUnit() {
		return matPeriodUnit;
	}
	public void setMatPeriodUnit(String matPeriodUnit) {
		this.matPeriodUnit = matPeriodUnit;
	}
	public Double getMatPrice() {
		return matPrice;
	}
	public void setMatPrice(Double matPrice) {
		this.matPrice = matPrice;
	}
	public String getMatShortName() {
		return matShortName;
	}
	public void setMatShortName(String matShortName) {
		this.matShortName = matShortName;
	}
	public String getMatSpec() {
		return matSpec;
	}
	public void setMatSpec(String matSpec) {
		this.matSpec = matSpec;
	}
	public String getMatUnitName() {
		return matUnitName;
	}
	public void setMatUnitName(String matUnitName) {
		this.matUnitName = matUnitName;
	}
	public String getMatWeightUnitName() {
		return matWeightUnitName;
	}
	public void setMatWeightUnitName(String matWeightUnitName) {
		this.matWeightUnitName = matWeightUnitName;
	}
	public Double getMatWidth() {
		return matWidth;
	}
	public void setMatWidth(Double matWidth) {
		this.matWidth = matWidth;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Returns the live map rather than a copy, so callers add owner mappings by putting entries
	 * into it; it starts as an empty HashMap, which getTextParams rejects.
	 */
	public Map<String, String> getOmOwnerMaterialCodeMapping() {
		return omOwnerMaterialCodeMapping;
	}
	/**
	 * Replaces the whole map, so entries added through the old getter result are no longer used;
	 * the new map must be non-null and hold at least one entry before getTextParams is called.
	 */
	public void setOmOwnerMaterialCodeMapping(Map<String, String> omOwnerMaterialCodeMapping) {
		this.omOwnerMaterialCodeMapping = omOwnerMaterialCodeMapping;
	}
	/**
	 * Builds the request parameters from the current field values and returns a new map each call
	 * with the single key "bizData". For code "M1", name "Bolt" and one mapping "O1" to "C9", the
	 * value starts "<MATERIAL><CODE>M1</CODE><NAME>Bolt</NAME><MAT_SHORT_NAME></MAT_SHORT_NAME>"
	 * and ends
	 * "<OM_OWNER_MATERIALS><OM_OWNER_MATERIAL><OM_OWNER_CODE>O1</OM_OWNER_CODE><OM_CODE>C9</OM_CODE></OM_OWNER_MATERIAL></OM_OWNER_MATERIALS></MATERIAL>".
	 */
	public Map<String, String> getTextParams() {
		// The root tag comes from the class name in upper case, so for this class it is always
		// MATERIAL, and renaming the class changes the tag.
		String xmlStart				=	"<"+Material.class.getSimpleName().toUpperCase()+">";
		String xmlEnd				=	"</"+Material.class.getSimpleName().toUpperCase()+">";
		String xmlContent			=	"";

		// Required fields are checked before their element is appended, so a missing code or name
		// throws before any XML is returned.
		if(code==null){
			throw new RuntimeException("当前API[code]字段不能为空");
		}
		xmlContent					+=	"<CODE>"+escapeXml(this.code)+"</CODE>";
		
		if(name==null){
			throw new RuntimeException("当前API[name]字段不能为空");
		}
		xmlContent					+=	"<NAME>"+escapeXml(this.name)+"</NAME>";
		
		// Optional fields that are null still produce an empty element instead of being left out,
		// so every element appears in the same order in each output.
		if(matShortName==null){
			xmlContent				+=	"<MAT_SHORT_NAME></MAT_SHORT_NAME>";
		}else{
			xmlContent				+=	"<MAT_SHORT_NAME>"+escapeXml(this.matShortName)+"</MAT_SHORT_NAME>";
		}
		
		if(matHintCode==null){
			xmlContent				+=	"<MAT_HINT_CODE></MAT_HINT_CODE>";
		}else{
			xmlContent				+=	"<MAT_HINT_CODE>"+escapeXml(this.matHintCode)+"</MAT_HINT_CODE>";
		}
		
		if(matEnName==null){
			xmlContent				+=	"<MAT_EN_NAME></MAT_EN_NAME>";
		}else{
			xmlContent				+=	"<MAT_EN_NAME>"+escapeXml(this.matEnName)+"</MAT_EN_NAME>";
		}
		
		if(matSpec==null){
			xmlContent				+=	"<MAT_SPEC></MAT_SPEC>";
		}else{
			xmlContent				+=	"<MAT_SPEC>"+escapeXml(this.matSpec)+"</MAT_SPEC>";
		}
		
		if(matBarcode==null){
			xmlContent				+=	"<MAT_BARCODE></MAT_BARCODE>";
		}else{
			xmlContent				+=	"<MAT_BARCODE>"+escapeXml(this.matBarcode)+"</MAT_BARCODE>";
		}
		
		if(matCanufacturerCode==null){
			xmlContent				+=	"<MAT_CANUFACTURER_CODE></MAT_CANUFACTURER_CODE>";
		}else{
			xmlContent				+=	"<MAT_CANUFACTURER_CODE>"+escapeXml(this.matCanufacturerCode)+"</MAT_CANUFACTURER_CODE>";
		}
		
		if(matPeriod==null){
			xmlContent				+=	"<MAT_PERIOD></MAT_PERIOD>";
		}else{
			xmlContent				+=	"<MAT_PERIOD>"+escapeXml(this.matPeriod)+"</MAT_PERIOD>";
		}
		
		if(matPeriodUnit==null){
			xmlContent				+=	"<MAT_PERIOD_UNIT></MAT_PERIOD_UNIT>";
		}else{
			xmlContent				+=	"<MAT_PERIOD_UNIT>"+escapeXml(this.matPeriodUnit)+"</MAT_PERIOD_UNIT>";
		}
		
		// Numeric fields skip escaping because Double.toString never yields XML special
		// characters; 12.5 is written as 12.5, 3.0 as 3.0, and values of ten million or more use
		// exponent form, such as 1.0E7.
		if(matPrice==null){
			xmlContent				+=	"<MAT_PRICE></MAT_PRICE>";
		}else{
			xmlContent				+=	"<MAT_PRICE>"+this.matPrice+"</MAT_PRICE>";
		}
		
		if(matCategoryCode==null){
			xmlContent				+=	"<MAT_CATEGORY_CODE></MAT_CATEGORY_CODE>";
		}else{
			xmlContent				+=	"<MAT_CATEGORY_CODE>"+escapeXml(this.matCategoryCode)+"</MAT_CATEGORY_CODE>";
		}
		
		if(matWeightUnitName==null){
			xmlContent				+=	"<MAT_WEIGHT_UNIT_NAME></MAT_WEIGHT_UNIT_NAME>";
		}else{
			xmlContent				+=	"<MAT_WEIGHT_UNIT_NAME>"+escapeXml(this.matWeightUnitName)+"</MAT_WEIGHT_UNIT_NAME>";
		}
		
		if(matCubageUnitName==null){
			xmlContent				+=	"<MAT_CUBAGE_UNIT_NAME></MAT_CUBAGE_UNIT_NAME>";
		}else{
			xmlContent				+=	"<MAT_CUBAGE_UNIT_NAME>"+escapeXml(this.matCubageUnitName)+"</MAT_CUBAGE_UNIT_NAME>";
		}
		
		if(matLengthUnitName==null){
			xmlContent				+=	"<MAT_LENGTH_UNIT_NAME></MAT_LENGTH_UNIT_NAME>";
		}else{
			xmlContent				+=	"<MAT_LENGTH_UNIT_NAME>"+escapeXml(this.matLengthUnitName)+"</MAT_LENGTH_UNIT_NAME>";
		}
		
		if(matUnitName==null){
			xmlContent				+=	"<MAT_UNIT_NAME></MAT_UNIT_NAME>";
		}else{
			xmlContent				+=	"<MAT_UNIT_NAME>"+escapeXml(this.matUnitName)+"</MAT_UNIT_NAME>";
		}
		
		if(matLength==null){
			xmlContent				+=	"<MAT_LENGTH></MAT_LENGTH>";
		}else{
			xmlContent				+=	"<MAT_LENGTH>"+this.matLength+"</MAT_LENGTH>";
		}
		
		if(matWidth==null){
			xmlContent				+=	"<MAT_WIDTH></MAT_WIDTH>";
		}else{
			xmlContent				+=	"<MAT_WIDTH>"+this.matWidth+"</MAT_WIDTH>";
		}
		
		if(matHeight==null){
			xmlContent				+=	"<MAT_HEIGHT></MAT_HEIGHT>";
		}else{
			xmlContent				+=	"<MAT_HEIGHT>"+this.matHeight+"</MAT_HEIGHT>";
		}
		
		if(matGrossWeight==null){
			xmlContent				+=	"<MAT_GROSS_WEIGHT></MAT_GROSS_WEIGHT>";
		}else{
			xmlContent				+=	"<MAT_GROSS_WEIGHT>"+this.matGrossWeight+"</MAT_GROSS_WEIGHT>";
		}
		
		if(matNetWeight==null){
			xmlContent				+=	"<MAT_NET_WEIGHT></MAT_NET_WEIGHT>";
		}else{
			xmlContent				+=	"<MAT_NET_WEIGHT>"+this.matNetWeight+"</MAT_NET_WEIGHT>";
		}
		
		if(matCubage==null){
			xmlContent				+=	"<MAT_CUBAGE></MAT_CUBAGE>";
		}else{
			xmlContent				+=	"<MAT_CUBAGE>"+this.matCubage+"</MAT_CUBAGE>";
		}
		
		String omOwnerMaterialXmlContent	=	"<OM_OWNER_MATERIALS>";
		// The owner mapping is required and must hold at least one entry, or this throws after all
		// the scalar fields have already been built.
		if(this.omOwnerMaterialCodeMapping.isEmpty()){
			throw new RuntimeException("当前API[omOwnerMaterialCodeMapping]字段内容不能为空");
		}
		// HashMap iteration order is not insertion order, so the order of the OM_OWNER_MATERIAL
		// elements is not defined and may differ between maps holding the same entries.
		Iterator<String> it					=	this.omOwnerMaterialCodeMapping.keySet().iterator();
		while(it.hasNext()){
			String key							=	it.next();
			// Each entry becomes one OM_OWNER_MATERIAL element, with the key as OM_OWNER_CODE and
			// the value as OM_CODE, and both pass through escapeXml.
			String value						=	this.omOwnerMaterialCodeMapping.get(key);
			omOwnerMaterialXmlContent			+=	"<OM_OWNER_MATERIAL>";
			omOwnerMaterialXmlContent			+=	"<OM_OWNER_CODE>"+escapeXml(key)+"</OM_OWNER_CODE>";
			omOwnerMaterialXmlContent			+=	"<OM_CODE>"+escapeXml(value)+"</OM_CODE>";
			omOwnerMaterialXmlContent			+=	"</OM_OWNER_MATERIAL>";
		}
		omOwnerMaterialXmlContent		+=	"</OM_OWNER_MATERIALS>";
		Map<String,String> textParams	=	new HashMap<String, String>();
		// Root, scalar elements and owner list are joined in that order under one key, so the
		// caller receives the whole XML as a single string value.
		textParams.put("bizData", xmlStart+xmlContent+omOwnerMaterialXmlContent+xmlEnd);
		return textParams;
	}
	/**
	 * Replaces the five XML special characters with entity references so free text cannot break
	 * the element structure. For example, "A&B <x>" becomes "A&amp;B &lt;x&gt;". Returns null for
	 * null input; callers test for null first, except for the mapping entries.
	 */
	private static String escapeXml(String text) {
		// Returning null here lets the caller decide what to do; the callers in getTextParams test
		// for null before calling.
		if(text==null){
			return null;
		}
		// The builder is sized to the input length, which fits text with no special characters;
		// each escaped character adds three to five characters and the builder grows as needed.
		StringBuilder sb	=	new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++){
			char c	=	text.charAt(i);
			// Each character is checked on its own and only the five listed ones are replaced; all
			// other characters, including non-ASCII text, are copied unchanged.
			switch(c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
