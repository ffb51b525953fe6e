/*
 * Calls one SAP function through JCo for each message and returns what it gives back. It first
 * writes the connection settings to a destination file and gets the destination. It then fills
 * import values, tables and structures from the payload rows, mapping each SAP field name to a
 * payload key, and runs the function. When isCommit is set, it commits with
 * BAPI_TRANSACTION_COMMIT inside a stateful context that the finally block closes. Preparation
 * caches destination names in a static map shared by every instance, and paddingOutTable walks
 * nested payload lists along a table path.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.util.JdbcUtils;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

@SuppressWarnings("deprecation")
public class NewSapMutiStructureTransformer3 implements DeeTransformer {

	/**
	 * Base destination name; Preparation appends the count of cached settings to it for every
	 * settings set after the first.
	 */
	private String sapDestination = "sap";
	
	/**
	 * The destination name written for each distinct connection settings, shared by every
	 * instance: the first settings get "sap", later ones "sap1", "sap2" and so on, each written
	 * once to its own file, so each configuration connects with its own settings.
	 */
	private static final Map<Properties, String> destinations = new HashMap<>();

	@SuppressWarnings("unchecked")
	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		String IP = (String) properties.get("IP");
		String client = (String) properties.get("client");
		String systemNo = (String) properties.get("systemNo");
		String loginid = (String) properties.get("loginid");
		String pwd = (String) properties.get("pwd");
		// The cast unboxes the value, so a missing isCommit key throws NullPointerException before
		// the try block is entered.
		boolean isCommit = (boolean) properties.get("isCommit");
		String functionTemplateName = (String) properties.get("functionTemplateName");
		String sapImport = (String) properties.get("sapImport");
		String sapExport = (String) properties.get("sapExport");
		List<String> outTableNames = (List<String>) properties.get("outTableNames");
		Map<String, Map<String, String>> outFields = (Map<String, Map<String, String>>) properties.get("outFields");
		List<String> outStructure = (List<String>) properties.get("outStructure");
		Map<String, Map<String, String>> outStructureField = (Map<String, Map<String, String>>) properties
				.get("outStructureField");
		Map<String, String> importParameterParameter = (Map<String, String>) properties.get("importParameterParameter");
		List<String> exportParameterParameter = (List<String>) properties.get("exportParameterParameter");
		List<String> inTableNames = (List<String>) properties.get("inTableNames");
		Map<String, List<String>> inFields = (Map<String, List<String>>) properties.get("inFields");
		String inStructure = (String) properties.get("inStructure");
		List<String> inStructureField = (List<String>) properties.get("inStructureField");

		// Each fill branch below casts the payload to a list of row maps, so a payload of another
		// type fails there.
		Object src = message.getPayload();
		JCoDestination destination = null;
		try {
			// Must run before getDestination, which reads the destination by the name returned
			// here from the file written here.
			destination = JCoDestinationManager.getDestination(this.Preparation(IP, systemNo, client, loginid, pwd));
			if (isCommit) {
				// begin keeps one session for this destination, so the commit below applies to the
				// same session as the function call.
				JCoContext.begin(destination);
			}
			JCoFunction function = destination.getRepository().getFunction(functionTemplateName);
			// 返回结果
			List<Map<String, ?>> result = new ArrayList<>();
			// 填充import值
			if (importParameterParameter != null) {
				List<Map<String, Object>> sdata = (List<Map<String, Object>>) src;
				// Zero rows also fail this check, so import values need exactly one row.
				if (sdata.size() != 1) {
					throw new RuntimeException("Incoming data more than one line, not as a simple argument!");
				}
				Map<String, Object> data = sdata.get(0);
				JCoParameterList importp = function.getImportParameterList();
				Set<Entry<String, String>> set = importParameterParameter.entrySet();
				for (Entry<String, String> entry : set) {
					// The entry key is the SAP parameter name and the entry value is the payload
					// key. For example, {"I_X":"x"} with row {"x":"5"} sets I_X to 5. Null values
					// and values that print as an empty string are skipped.
					Object value = data.get(entry.getValue());
					if (value != null && !(value + "").equals("")) {
						importp.setValue(entry.getKey(), value);
					}
				}
			}
			// 填充table值
			if (outTableNames != null) {
				List<Map<String, Object>> sdata = (List<Map<String, Object>>) src;
				for (String tableName : outTableNames) {
					// The last path element names both the SAP table and the key into outFields;
					// paddingOutTable treats the earlier elements as keys of nested row lists.
					List<String> tablePath = JdbcUtils.parseTablePath(tableName);
					Set<Entry<String, String>> tableFields = outFields.get(tablePath.get(tablePath.size() - 1))
							.entrySet();
					JCoTable table = function.getTableParameterList().getTable(tablePath.get(tablePath.size() - 1));
					// tablePath is passed as it is, and paddingOutTable removes elements from it.
					paddingOutTable(sdata, table, tableFields, tablePath);
				}
			}
			// 填充structure值
			if (outStructure != null) {
				List<Map<String, Object>> sdata = (List<Map<String, Object>>) src;
				// Only more than one row is rejected here; an empty list reaches get(0) and
				// throws, and the catch below rewraps that exception.
				if (sdata.size() > 1) {
					throw new RuntimeException("Incoming data more than one line, the structure can not be used!");
				}
				Map<String, Object> data = sdata.get(0);
				for (String outStructureName : outStructure) {
					JCoStructure structure = null;
					// sapImport must be non-null when outStructure is set; any value other than
					// "import" reads from the table parameter list.
					if (sapImport.equalsIgnoreCase("import")) {
						structure = function.getImportParameterList().getStructure(outStructureName);
					} else {
						structure = function.getTableParameterList().getStructure(outStructureName);
					}
					Set<Entry<String, String>> outStructFields = outStructureField.get(outStructureName).entrySet();
					for (Entry<String, String> field : outStructFields) {
						Object value = data.get(field.getValue());
						if (value != null && !(value + "").equals("")) {
							structure.setValue(field.getKey(), value);
						}
					}
				}
			}
			function.execute(destination);
			if (isCommit) {
				// This runs only after the function has succeeded. WAIT "X" makes the commit wait
				// for the update to finish.
				JCoFunction function1 = destination.getRepository().getFunction("BAPI_TRANSACTION_COMMIT");
				JCoParameterList importp = function1.getImportParameterList();
				importp.setValue("WAIT", "X");
				function1.execute(destination);
			}
			// table
			Map<String, List<Map<String, Object>>> tableMap = new HashMap<String, List<Map<String, Object>>>();
			// export
			if (exportParameterParameter != null) {
				// The export map is added to result before tableMap, so it sits at index 0 when
				// exportParameterParameter is set.
				Map<String, Object> exportm = new HashMap<>();
				JCoParameterList exportp = function.getExportParameterList();
				for (String exportField : exportParameterParameter) {
					exportm.put(exportField, exportp.getValue(exportField));
				}
				result.add(exportm);
			}
			// structure
			if (inStructure != null) {
				List<Map<String, Object>> l = new ArrayList<>();
				Map<String, Object> map = new HashMap<>();
				JCoStructure structure = null;
				// Any sapExport other than "export" reads the structure from the table parameter
				// list.
				if (sapExport.equalsIgnoreCase("export")) {
					structure = function.getExportParameterList().getStructure(inStructure);
				} else {
					structure = function.getTableParameterList().getStructure(inStructure);
				}
				for (String field : inStructureField) {
					map.put(field, structure.getValue(field));
				}
				l.add(map);
				// The structure is stored as a one-row list in the same map as the tables, so a
				// table of the same name replaces it.
				tableMap.put(inStructure, l);
			}
			// Table
			if (inTableNames != null) {
				for (String tableName : inTableNames) {
					List<Map<String, Object>> l = new ArrayList<>();
					List<String> tableFields = inFields.get(tableName);
					JCoTable table = function.getTableParameterList().getTable(tableName);
					// The row count is checked first, so an empty SAP table gives an empty list
					// and the do-while loop never runs. nextRow returns false after the last row.
					if (table.getNumRows() > 0) {
						table.firstRow();
						do {
							Map<String, Object> map = new HashMap<>();
							for (String field : tableFields) {
								map.put(field, table.getValue(field));
							}
							l.add(map);
						} while (table.nextRow());
					}
					tableMap.put(tableName, l);
				}
			}
			// tableMap is always added, even when it is empty, so result holds one or two
			// elements.
			result.add(tableMap);
			return result;
		} catch (Exception e) {
			// Only the message text and the class name are kept, and the cause is not attached.
			// Throwables that are not Exceptions pass through unwrapped.
			throw new RuntimeException(e.getMessage() + ".[TransformerName:" + this.getClass().getName() + "]");
		} finally {
			// Closes the stateful session opened by begin, also when a step after begin throws.
			if (isCommit && destination != null) {
				JCoContext.end(destination);
			}
		}
	}

	/**
	 * Returns the destination name for the given settings. Properties compares by content, so the
	 * same five values reuse the cached name and do not write the file again. New settings get a
	 * name, and their file is written to the working directory before the name is cached.
	 */
	private String Preparation(String IP, String systemNo, String client, String loginid, String pwd) throws Exception {
		Properties connectProperties = new Properties();
		connectProperties.setProperty("jco.client.ashost", IP);
		connectProperties.setProperty("jco.client.sysnr", systemNo);
		connectProperties.setProperty("jco.client.client", client);
		connectProperties.setProperty("jco.client.user", loginid);
		connectProperties.setProperty("jco.client.passwd", pwd);
		// The lock makes taking a name, writing the file and caching the name one step, so two
		// threads never get the same new name.
		synchronized (destinations) {
			String name = destinations.get(connectProperties);
			if (name == null) {
				// For example, the first settings get "sap", and when one set is already cached
				// the next gets "sap1".
				name = destinations.isEmpty() ? sapDestination : sapDestination + destinations.size();
				File cfg = new File(name + ".jcoDestination");
				// Passing false truncates any existing file of that name.
				try (FileOutputStream fos = new FileOutputStream(cfg, false)) {
					connectProperties.store(fos, "sap connect Properties");
				} catch (Exception e) {
					throw new RuntimeException("Unable to create the destination file " + cfg.getName(), e);
				}
				// The name is cached only after a successful write, so a failed write is retried
				// on the next call.
				destinations.put(connectProperties, name);
			}
			return name;
		}
	}

	/**
	 * 只填充当前层的值，同级填充，下级递归填充
	 * 
	 * @param data
	 *            数据
	 * @param table
	 *            JCoTable对象
	 * @param tableFields
	 *            当前层的字段
	 * @param tablePath
	 *            表路径
	 */
	@SuppressWarnings("unchecked")
	private void paddingOutTable(List<Map<String, Object>> data, JCoTable table, Set<Entry<String, String>> tableFields,
			List<String> tablePath) {
		// A path of one element is the base case: each row appends one table row. Rows from every
		// nested list end up in the same flat SAP table.
		if (tablePath.size() < 2) {
			for (Map<String, Object> row : data) {
				table.appendRow();
				for (Entry<String, String> field : tableFields) {
					Object value = row.get(field.getValue());
					if (value != null && !(value + "").equals("")) {
						table.setValue(field.getKey(), value);
					}
				}
			}
		} else {
			// Removes the head from the caller's list; each item recurses with its own copy of the
			// rest, for example a path [A, B, C] recurses into each row's "B" list, then into "C".
			tablePath.remove(0);
			String tableName = tablePath.get(0);
			for (Object item : data) {
				// Each item must be a map whose value under tableName is a list; a missing key
				// gives null, and the for loop throws on it.
				paddingOutTable((List<Map<String, Object>>) ((Map<String, Object>) item).get(tableName), table,
						tableFields, new ArrayList<>(tablePath));
			}
		}
	}
}
