/*
 * Renames fields in a List payload of row maps and in child lists nested under table names. The
 * rules come from an XStream document in needMappingField, which is parsed once into
 * needMappingmappingField. The first entry of its "tableNames" list applies to the top-level rows;
 * every later entry names a key under which each row holds a child list. For each rule, the value
 * under midKey is copied to key, and midKey is removed unless the rule's primaryKey is "true".
 */
package com.vellelia.dee.mule.simpleDeploy.transformer;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

public class FieldMappingTransformer extends AbstractMessageTransformer {

	// 非转换节点配置：需要转换的字段
	private String needMappingField;

	// 转换后的Map
	private Map needMappingmappingField = new HashMap();

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException {
		Object payload = message.getPayload();
		// A null or NullPayload message passes through untouched.
		if (payload != null && !(payload instanceof NullPayload)) {
			if (!(payload instanceof List)) {
				throw new TransformerException(MessageFactory
						.createStaticMessage("[" + getName()
								+ " transformer] 不支持消息类型 ["
								+ payload.getClass() + "]"));
			}
			// Parsed only while the cached map is empty, so later calls reuse the first parse.
			if (needMappingmappingField.isEmpty()) {
				needMappingmappingField = (Map) ObjectEncodingHelper
						.fromXStream(needMappingField);
			}

			if (!needMappingmappingField.isEmpty()) {
				// Each table name maps to a list of rule maps with "key", "midKey" and
				// "primaryKey" entries.
				List tableNames = (List) needMappingmappingField
						.get("tableNames");
				// 处理第一张表
				Object headerMappingFields = needMappingmappingField
						.get(tableNames.get(0));
				if (headerMappingFields != null) {
					// 有需要转换的数据
					headerMapping((List<Map>) headerMappingFields,
							(List<Map>) payload);
				}

				// Index 0 was handled above as the top-level table, so child tables start at 1.
				for (int i = 1; i < tableNames.size(); i++) {
					Object mappingFields = needMappingmappingField.get(tableNames.get(i));
					if (mappingFields != null) {
						// 有需要转换的数据
						List<Map> mappingFieldList = (List<Map>) mappingFields;
						subMapping(mappingFieldList, (List<Map>) payload, (String) tableNames.get(i));
					}
				}
			}
			return message;
		} else {
			return message;
		}

	}

	/**
	 * 处理第一张报文主表
	 */
	private void headerMapping(List<Map> mappingFields, List payloadList) {
		// Rules run in list order over every top-level row, so a later rule sees the renames done
		// by earlier ones.
		for (Map mappingField : mappingFields) {
			String fieldKey = (String) mappingField.get("key");
			String fieldMidKey = (String) mappingField.get("midKey");
			Object allowBlank = mappingField.get("allowBlank");
			Object primarykey = mappingField.get("primaryKey");
			Object dicTable = mappingField.get("dicTable");// 预留 暂时未启用
			Object fieldType = mappingField.get("fieldType");// 预留 暂时未启用
			// 报文
			for (int i = 0; i < payloadList.size(); i++) {
				Map dataMap = (Map) payloadList.get(i);
				// Boolean.valueOf accepts "true" in any case; any other text counts as false.
				// Example: a rule {key:"ID", midKey:"c1", primaryKey:"false"} turns row {c1:5}
				// into {ID:5}, while primaryKey "true" leaves {c1:5, ID:5}.
				if (primarykey != null && !primarykey.equals("")
						&& Boolean.valueOf((String) primarykey)) {
					// 主建不在条码中显示 不需要删除
					dataMap.put(fieldKey, dataMap.get(fieldMidKey));
				} else {
					// 需要删除条码字段
					dataMap.put(fieldKey, dataMap.get(fieldMidKey));
					// Copying before removing keeps the value; a row lacking midKey gets key set
					// to null.
					dataMap.remove(fieldMidKey);
				}
			}
		}
	}

	/**
	 * 处理报文子表
	 */
	private void subMapping(List<Map> mappingFields, List payloadList, String tableName) {
		// The same rule handling as headerMapping, applied to the rows of each row's child list
		// under tableName.
		for (Map mappingField : mappingFields) {
			String fieldKey = (String) mappingField.get("key");
			String fieldMidKey = (String) mappingField.get("midKey");
			Object allowBlank = mappingField.get("allowBlank");
			Object primarykey = mappingField.get("primaryKey");
			Object dicTable = mappingField.get("dicTable");// 预留 暂时未启用
			Object fieldType = mappingField.get("fieldType");// 预留 暂时未启用
			// 报文
			for (int i = 0; i < payloadList.size(); i++) {
				Map dataTableMap = (Map) payloadList.get(i);
				// 子表数据
				Object subTableData = dataTableMap.get(tableName);
				// Rows without this child table are skipped; when present it must be a List of
				// Maps.
				if (subTableData != null) {
					List subTableDataList = (List) subTableData;
					for (int j = 0; j < subTableDataList.size(); j++) {
						Map dataMap = (Map)subTableDataList.get(j);
						if (primarykey != null && !primarykey.equals("")
								&& Boolean.valueOf((String) primarykey)) {
							// 主建不在条码中显示 不需要删除
							dataMap.put(fieldKey, dataMap.get(fieldMidKey));
						} else {
							// 需要删除条码字段
							dataMap.put(fieldKey, dataMap.get(fieldMidKey));
							dataMap.remove(fieldMidKey);
						}
					}
				}
			}
		}
	}

	public String getNeedMappingField() {
		return needMappingField;
	}

	public void setNeedMappingField(String needMappingField) {
		this.needMappingField = needMappingField;
	}

}
