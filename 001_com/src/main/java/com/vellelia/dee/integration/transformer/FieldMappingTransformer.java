package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.himalaya.util.ObjectEncodingHelper;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * The middle table → ERP wizard's field mapping (from the Mule step's logic): each bill of the
 * payload (a list of maps) gets under an ERP field (key) the value of its middle-table column
 * (midKey), which is removed unless the field is a primary key; the first table's fields are the
 * bill's own, a detail table's are those of the rows listed under its name. needMappingField: the
 * XStream form of the map of table name to its fields, and "tableNames" to the tables in order.
 * A copy of the payload is mapped, so the rows the flow saved before stay as polled.
 */
public class FieldMappingTransformer implements DeeTransformer {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		Object payload = ReflectUtil.duplicateObject(message.getPayload());
		Assert.isTrue(payload == null || payload instanceof List,
				() -> "[" + properties.get("transformerName") + " transformer] 不支持消息类型 [" + payload.getClass() + "]");
		Map mappings = (Map) ObjectEncodingHelper.fromXStream((String) properties.get("needMappingField"));
		List tableNames = (List) mappings.get("tableNames");
		for (int i = 0; payload != null && i < tableNames.size(); i++) {
			List<Map> fields = (List<Map>) mappings.get(tableNames.get(i));
			for (Object bill : (List) payload) {
				Object rows = i == 0 ? Collections.singletonList(bill) : ((Map) bill).get(tableNames.get(i));
				for (Object row : fields == null || rows == null ? Collections.emptyList() : (List) rows) {
					for (Map field : fields) {
						((Map) row).put(field.get("key"), ((Map) row).get(field.get("midKey")));
						if (!Boolean.parseBoolean((String) field.get("primaryKey"))) {
							((Map) row).remove(field.get("midKey"));
						}
					}
				}
			}
		}
		return payload;
	}
}
