/*
 * Lists of reference type and combo box keys used by message processor config, plus one helper
 * that turns a stored combo value into display text. GGPZ_TYPE names the reference types,
 * FIX_COMBOX_TYPE and INTERFACE_COMBOX_TYPE the combo box kinds, and WIN_TYPE the window type
 * keys. findComboDisplayText is stateless and does not consult these lists.
 */
package com.vellelia.dee.web.deploy.constant;

import java.util.ArrayList;
import java.util.List;

public class MpRefTypeConstant {
	/**
	 * Holds every key of BuildContentConstant.REFTYPE_BIGTYPE_MAPPING plus
	 * SpringBean_com.vellelia.dee.mule.jdbc.JdbcDataAccess, which has no entry in that mapping.
	 */
	public static final List GGPZ_TYPE = new ArrayList() {
		private static final long serialVersionUID = 7591816539849201809L;
		{
			this.add("Connector_Jdbc");
			this.add("Connector_Http");
			this.add("Connector_Https");
			this.add("Connector_Axis");
			this.add("Connector_File");
			this.add("Connector_Ftp");
			this.add("Connector_JMS");
			this.add("Connector_AMQP");
			this.add("Connector_POP3");
			this.add("Connector_IMAP");
			this.add("Connector_SFtp");
			this.add("Connector_SMTP");
			this.add("Connector_TCP");
			this.add("Connector_Kafka");
			this.add("Connector_Yigo");
			this.add("Connector_Jdbc/queries");
			this.add("DataSource");
			this.add("SpringBean_com.vellelia.dee.mule.jdbc.JdbcDataAccess");
			this.add("SpringBean_org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor");
		}

	};

	// 存储关闭,反映到删除
	public static final String CONNECTOR_JDBC_QUERIES = "Connector_Jdbc/queries";
	// 存储关闭
	public static final String CONNECTOR_JDBC = "Connector_Jdbc";

	/**
	 * findComboDisplayText below translates only three of these kinds: comboxStringStreamByteType,
	 * comboxBoolean and comboxScopeType.
	 */
	public static final List FIX_COMBOX_TYPE = new ArrayList() {
		private static final long serialVersionUID = -4091289057530368621L;

		{
			this.add("comboxHttpMethod");
			this.add("comboxTranscationType");
			this.add("comboxBoolean");
			this.add("comboxStringStreamByteType");
			this.add("comboExchangeType");
			this.add("comboxProLanguage");
			this.add("comboxScopeType");
			this.add("comboxExcelType");
			this.add("comboxHttpContentType");
			this.add("comboxSAPImport");
			this.add("comboxSAPExport");
			this.add("comboxIntegrationFileHandleType");
			this.add("comboxMuleFileHandleType");
			this.add("comboxAmqpAckMode");// Amqp的确认模式
			this.add("comboxAmqpMessageMode");
			this.add("comboxKafkaFetchMode");
			this.add("comboxKafkaAckMode");
			this.add("comboxKafkaOffsetReset");

		}

	};
	// 根据combo类型进行显示
	public static String findComboDisplayText(String comboType, String value) {
		// comboType is matched ignoring case; a null or unlisted comboType fails every test and
		// the value comes back unchanged.
		if ("comboxStringStreamByteType".equalsIgnoreCase(comboType)) {
			// Example: (COMBOXSTRINGSTREAMBYTETYPE, Stream) returns the InputStream label, since
			// both tests ignore case.
			if ("string".equalsIgnoreCase(value))
				return "字符串_String";
			else if ("stream".equalsIgnoreCase(value)) {
				return "输入流_InputStream";
			} else if ("byte".equalsIgnoreCase(value)) {
				return "字节数组_Byte";
			}
		} else if ("comboxBoolean".equalsIgnoreCase(comboType)) {
			// Unlike the other branches, the boolean values are compared case-sensitively: true
			// and false are translated, but TRUE is returned as is.
			if ("true".equals(value)) {
				return "是";
			} else if ("false".equals(value)) {
				return "否";
			}
		} else if ("comboxScopeType".equalsIgnoreCase(comboType)) {
			// Example: (comboxScopeType, session) yields SESSION; the result is just the
			// upper-case form of the four known scopes.
			if ("inbound".equalsIgnoreCase(value)) {
				return "INBOUND";
			} else if ("outbound".equalsIgnoreCase(value)) {
				return "OUTBOUND";
			} else if ("session".equalsIgnoreCase(value)) {
				return "SESSION";
			} else if ("invocation".equalsIgnoreCase(value)) {
				return "INVOCATION";
			}
		}
		// Reached for any unknown type or value, including a null value, which is returned as
		// null.
		return value;
	}

	// service_http
	// service_vm
	// Interface
	public static final List INTERFACE_COMBOX_TYPE = new ArrayList() {
		private static final long serialVersionUID = 5764677981851000749L;

		{
			this.add("comboxInterface");
			this.add("comboxService_http");
			this.add("comboxService_vm");
		}
	};

	/**
	 * Twenty-six window type keys: all sixteen from BuildContentConstant.WIN_TYPE_MAP and
	 * WIN_TYPE_LIST, plus nine bigString variants and webService_Param that those lists lack.
	 */
	public static final List WIN_TYPE = new ArrayList() {

		private static final long serialVersionUID = -5659010937160314598L;

		{
			this.add("map_kString_vListString");
			this.add("map_kString_vString");
			this.add("listString");
			this.add("map_kString_vListTextarea");
			this.add("map_kString_vTextarea");
			this.add("listTextarea");
			this.add("windowAxis");
			this.add("bigString");
			this.add("bigStringJs");
			this.add("bigStringJsWithExample");
			this.add("bigStringJsWithDSWithExample");
			this.add("bigStringSmooks");
			this.add("bigStringSimpleSmooks");
			this.add("bigStringExcel");
			this.add("bigStringFreemarker");
			this.add("bigStringScript");
			this.add("bigStringScriptWithDS");//关联数据源
			this.add("map_Excel_config");
			this.add("map_Excel_mutilSheet_config");
			this.add("list_map_dispatch");
			this.add("executeSqlWithEdit");
			this.add("map_kComboboxString_vString");
			this.add("map_kComboboxString_vString2");
			this.add("map_kComboboxString_vString_mapping");
			this.add("map_kString_vMapString");
			this.add("webService_Param");

		}
	};

}
