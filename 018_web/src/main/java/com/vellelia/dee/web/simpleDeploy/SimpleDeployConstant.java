/*
 * String constants shared by the simple-deploy code: keys read from the field configuration and
 * field-store maps, keys and values of the generated descriptor and fix-field maps, inbound type
 * names, and transformer type names given to the mp factory.
 */
package com.vellelia.dee.web.simpleDeploy;

/**
 * 简易部署模块，常量集合
 */
public class SimpleDeployConstant {

	/**
	 * Flags are passed as text and ignore case when read with Boolean.valueOf.
	 */
	public static final String BOOLEAN_FALSE = "false";
	public static final String BOOLEAN_TRUE = "true";

	/**
	 * Written as text into the interface descriptor's responseTime.
	 */
	public static final String DEFAULT_RESPONSE_TIME = "600000";
	/**
	 * Copied from the field map into the service descriptor; an absent value becomes the empty
	 * string.
	 */
	public static final String RECORD_MP_LOG = "recordMpLog";
	/**
	 * The service descriptor stores the service name under this key.
	 */
	public static final String FROM_YU_DEPLOY = "fromYuDeploy";

	/**
	 * Keys read from the field configuration map by the flow builder.
	 */
	public static final String DATASOURCE_ID = "dataSourceId";
	public static final String INBOUND_TYPE = "inboundType";
	public static final String OUTBOUND_TYPE = "outboundType";
	public static final String PORT = "port";
	public static final String PATH = "path";
	public static final String YIGO_URL = "yigoUrl";
	public static final String SMOOKS_CONFIG = "smooksConfig";
	public static final String YIGO_KEY = "yigoKey";
	/**
	 * Comma list of table keys whose first entry is the header table.
	 */
	public static final String BILL_TABLE = "billTable";
	/**
	 * Key under which the split table-name array sits beside the per-table required-field lists.
	 */
	public static final String TABLE_NAMES = "tableNames";

	/**
	 * A table's field list is read from its key plus this suffix, so "Head" is read from
	 * "Head_store".
	 */
	public static final String UNDERSCORE_STORE = "_store";

	/**
	 * inboundType is compared with HTTP and VM ignoring case.
	 */
	public static final String HTTP = "Http";
	public static final String VM = "VM";
	public static final String AXIS = "Axis";
	public static final String FILE = "File";
	public static final String FTP = "FTP";
	public static final String JDBC = "Jdbc";

	/**
	 * Keys of each field entry in a table store; ALLOW_BLANK and PRIMARY_KEY values must be
	 * "true"/"false" text, and the DATA_TYPE value is stored again under FIELD_TYPE in
	 * required-field entries.
	 */
	public static final String ALLOW_BLANK = "allowBlank";
	public static final String PRIMARY_KEY = "primaryKey";
	public static final String DIC_TABLE = "dicTable";
	public static final String FIELD_TYPE = "fieldType";
	public static final String DATA_TYPE = "dataType";
	public static final String CAPTION = "caption";

	public static final String ITEM_TABLE = "itemTable";
	public static final String ITEM_ID = "itemid";
	/**
	 * A dictionary value beginning with this word after trimming and upper-casing is used directly
	 * as the lookup query.
	 */
	public static final String SELECT = "SELECT";

	public static final String SHEETTITLE = "sheetTitle";
	public static final String SHEETNAME = "sheetName";
	public static final String ENDCONDITIONS = "endConditions";
	public static final String SHEETSTARTLINE = "sheetStartLine";
	public static final String SHEETINDEX = "sheetIndex";
	public static final String COLNAME = "colName";
	public static final String FORMAT = "format";
	public static final String DISPATCHVM = "dispatchVM";
	public static final String PROCESS = "_process";
	public static final String DISPATCHVMTRANSFORMER = "DispatchVMTransformer";

	public static final String EXCELTYPE = "excelType";
	public static final String DBCOLUMNNAME = "dbColumnName";
	public static final String LISTMAPTOXLSTRANSFORMER = "ListMapToXlsTransformer";
	public static final String EXECUTESQLSIMPLETRANSFORMER = "ExecuteSQLSimpleTransformer";
	public static final String CREATEONELEMENT = "createOnElement";

	/**
	 * FIELDKEY and SELECTQUERY name the dictionary-entry values; KEY and VALUE form each fix-field
	 * pair, and KEY also names a field in a table store.
	 */
	public static final String FIELDKEY = "fieldKey";
	public static final String SELECTQUERY = "selectQuery";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String MULE_ADAPTER_AUTO_DELETE_UNKNOWN_DETAIL = "mule.adapter.auto-delete-unknown-detail";
	public static final String MULE_ADAPTER_ID_FIELDS = "mule.adapter.id-fields";
	/**
	 * Operation plan: INSERT when the table has no primary key, INSERT_OR_UPDATE when it has one.
	 */
	public static final String INSERT = "insert";
	public static final String INSERT_OR_UPDATE = "insert-or-update";
	public static final String MULE_ADAPTER_OP_PLAN = "mule.adapter.op-plan";
	public static final String MULE_DATA_IMPORT_TABLE_NAME = "mule.data.import.table-name";
	public static final String MULE_ADAPTER_FORMKEY = "mule.adapter.formKey";
	public static final String MULE_ADAPTER_THING_NAME = "mule.adapter.thing-name";

	public static final String SAVE_ADAPTER_OBJECT = "saveAdapterObject";

	public static final String TABLETYPE = "tableType";
	public static final String CONDITIONS = "conditions";

	public static final String POLLINGFREQUENCY = "pollingFrequency";
	public static final String FREEMARKERTEMPLATE = "freeMarkerTemplate";
	public static final String COLLECTIONTOXMLWITHFREEMARKERTEMPLATE = "CollectionToXmlWithFreemarkerTemplateTransformer";

	/**
	 * Transformer type names passed to the mp factory as each step's type.
	 */
	public static final String HTTP_REQUEST_TO_VALUE = "HttpRequestToValue";
	public static final String SMOOKS_TRANSFORMER = "smooksTransformer";
	public static final String FIX_FIELDS_ADD_TRANSFORMER = "FixFieldsAddTransformer";
	public static final String FIX_FIELDS_ADD_TRANSFORMER_FOR_YIGO2 = "FixFieldsAddTransformerForYigo2";
	public static final String FIELD_VALUE_LOOKUP_WITH_DS_TRANSFORMER = "FieldValueLookUpWithDsTransformer";
	public static final String INVOKE_MAP_TRANSFORMER = "InvokeMapTransformer";
	public static final String CHECK_FIELD_EMPTY_TRANSFORMER = "CheckFieldEmptyTransformer";
	public static final String CHECK_FIELD_EMPTY_FOR_YIGO2_TRANSFORMER = "CheckFieldEmptyForYigo2Transformer";
	public static final String FIELD_TOSTRINGANDFORMATDATE_TRANSFORMER = "FieldToStringAndFormatDateTransformer";
	public static final String GROOVY_SCRIPT_TRANSFORMER = "GroovyScriptTransformer";
	public static final String OGNLTRANSFORMER = "OgnlTransformer";
	public static final String XLSTOLISTORMAPSIMPLE = "XlsToListOrMapSimple";
	public static final String BEANTOMAPTRANSFORMER = "BeanToMapTransformer";
	public static final String IGNORECASELISTOFMAP = "IgnoreCaseListOfMap";
	public static final String MAPKEYMAPPING = "MapKeyMapping";
	public static final String GROUP = "Group";

}
