package com.vellelia.dee.web.simpleDeploy.mpFactory;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for factories that turn simple deployment settings into component config maps. Every shown
 * factory method starts from createMpCommon and then adds its own keys, so keys put afterwards
 * override the common defaults.
 */
public abstract class AbstractMpFactory {

	/**
	 * 创建HTTP数据入口
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param path
	 * @return
	 */
	public abstract Map createHttpInbound(String serviceName,String bigType,String smallType,String path,String simpleMpLog);
	
	/**
	 * 创建VM数据入口
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param path
	 * @return
	 */
	public abstract Map createVMInbound(String serviceName,String bigType,String smallType,String path,String simpleMpLog);

	
	/**
	 * 创建获取Http的xstream对象
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param xstream
	 * @return
	 */
	public abstract Map createHttpRequestToValue(String serviceName,String bigType,String smallType,String xstream,String simpleMpLog);

	/**
	 * 创建smooks对象
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param configData
	 * @param javaResultBeanId
	 * @return
	 */
	public abstract Map createSmooksMp(String serviceName,String bigType,String smallType,String configData,String javaResultBeanId,String simpleMpLog);

	/**
	 * 创建字段固定值
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param tablePath
	 * @param fixFields
	 * @return
	 */
	public abstract Map createFixFieldMp(String serviceName,String bigType,String smallType,String tablePath,List fixFields,String simpleMpLog);

	/**
	 * 创建表字段查询关联表字段
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param tablePath
	 * @param selectQuery
	 * @param dataSouce
	 * @param fieldKeyFromTo
	 * @return
	 */
	public abstract Map createFieldValueLookUpMp(String serviceName,String bigType,String smallType,String tablePath,String selectQuery,String dataSouce,String fieldKeyFromTo,String simpleMpLog);

	/**
	 * 创建发送数据到Yigo系统
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param yigoUrl
	 * @return
	 */
	public abstract Map createYigo2OutboundMp(String serviceName,String bigType,String smallType,String yigoUrl,String simpleMpLog);
	
	/**
	 * 创建检查字段是否不能为空（空则抛出异常）
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param notAllowblankFiledsXml
	 * @return
	 */
	public abstract Map createCheckFieldEmpty(String serviceName,String bigType,String smallType,String notAllowblankFiledsXml,String simpleMpLog);
	
	/**
	 * 创建转换字段为String类型及格式化字符串
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param formatFileds
	 * @return
	 */
	public abstract Map createFieldToStringAndFormatDate(String serviceName,String bigType,String smallType,String formatFileds,String simpleMpLog);
	
	/**
	 * 创建检测能否更新单据状态
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param statusCanUpdate
	 * @param primaryKeys
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createCheckCanUpdateStatus(String serviceName,String bigType,String smallType,String statusCanUpdate,String primaryKeys,String simpleMpLog);
	
	/**
	 * 创建应用groovy脚本转换数据
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param scriptContent
	 * @return
	 */
	public abstract Map createGroovyScript(String serviceName,String bigType,String smallType,String scriptContent,String name,String simpleMpLog);

	/**
	 * 创建JDBC入口
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param connectorId
	 * @param sqlId
	 * @return
	 */
	public abstract Map createJDBCInbound(String serviceName,String bigType,String smallType,String connectorId,String sqlId,String simpleMpLog);

	/**
	 * 创建jdbc出口
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param connectorId
	 * @param sqlId
	 * @param transaction
	 * @return
	 */
	public abstract Map createJDBCOutbound(String serviceName,String bigType,String smallType,String connectorId,String sqlId,String transaction,String text,String simpleMpLog);
	
	/**
	 * 创建jdbc出口
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param connectorId
	 * @param sqlId
	 * @param transaction
	 * @return
	 */
	public abstract Map createJDBCOutbound(String serviceName,String bigType,String smallType,String connectorId,String sqlId,String transaction,String text,String simpleMpLog,boolean isXaTransaction);

	/**
	 * 创建表字段查询关联表字段
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param tablePath
	 * @param selectQuery
	 * @param dataSouce
	 * @param fieldKeyFromTo
	 * @param subField
	 * @return
	 */
	public abstract Map createFieldValueLookUpMp(String serviceName,String bigType,String smallType,String tablePath,String selectQuery,String dataSouce,String fieldKeyFromTo,String subField,String simpleMpLog);

	/**
	 * 创建dispatch循环把每个头记录puts到vm服务
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param interfaceId
	 * @param serviceId
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createDispatchVMWithSimpleSelect(String serviceName,String bigType,String smallType,String interfaceId,String serviceId,String simpleMpLog);
	
	/**
	 * 创建中间表入口
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param connector_ref
	 * @param queryKey
	 * @param pollingFrequency
	 * @return
	 */
	public abstract Map createJdbcInbound(String serviceName,String bigType,String smallType,String connector_ref,String queryKey,Long pollingFrequency,String simpleMpLog);
	
	/**
	 * 创建OGNL表达式转换器
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param expression
	 * @return
	 */
	public abstract Map createOgnlTransformer(String serviceName,String bigType,String smallType,String expression,String simpleMpLog);
	
	
	/**
	 * 创建解析Excel数据为Map或List
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param deployMapping
	 * @return
	 */
	public abstract Map createXlsToListOrMapSimple(String serviceName,String bigType,String smallType,String deployMapping,String simpleMpLog);
	
	/**
	 * 创建bean转换成map
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param isFilterNullFields
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createBeanToMap(String serviceName,String bigType,String smallType,String isFilterNullFields,String simpleMpLog);
	
	/**
	 * 创建消息忽略字段大小写转换器
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param isIgnoreCase
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createIgnoreCaseListOfMap(String serviceName,String bigType,String smallType,String isIgnoreCase,String simpleMpLog);
	
	/***
	 * 创建一对一字段映射
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param lm
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createMapkeyMapping(String serviceName,String bigType,String smallType,List<Map> lm,String simpleMpLog) throws Exception;
	
	
	/**
	 * 创建头明细分组
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param fields
	 * @param subField
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createGroup(String serviceName,String bigType,String smallType,String fields,String subField,String simpleMpLog);
	
	/**
	 * 创建listMap2Xls服务器
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param sheetName
	 * @param sheetStartLine
	 * @param sheetTitle
	 * @param excelType
	 * @param colNames
	 * @param recordMpLog
	 * @return
	 */
	public abstract Map createListMapToXls(String serviceName,String bigType,String smallType,String sheetName,String sheetStartLine,
										   String sheetTitle,String excelType,String colNames,String recordMpLog);
	
	/**
	 * 创建公共构件
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createCommonMp(String serviceName,String bigType,String smallType,String simpleMpLog);
	
	/**
	 * 创建单字段映射
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param needMappingField
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createFieldMapping(String serviceName,String bigType,String smallType,String needMappingField,String simpleMpLog);

	/**
	 * 生成文件的输出流
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param path
	 * @param outputPattern
	 * @param fileSubdir
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createFileOutbound(String serviceName,String bigType,String smallType,String path,String outputPattern,String fileSubdir,String simpleMpLog);

	/**
	 * 生成FTP服务器出口
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param cid
	 * @param outputPattern
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createFtpOutbound(String serviceName,String bigType,String smallType,String cid,String outputPattern,String simpleMpLog);

	/**
	 * 创建执行SQl
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param queries
	 * @param ds
	 * @param resultIndexOf
	 * @param ignoreSQLError
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createExecuteSQLSimple(String serviceName,String bigType,String smallType,String queries,String ds,String resultIndexOf,String ignoreSQLError,String simpleMpLog);


	/**
	 * 创建集合生成XML格式的服务器
	 * @param serviceName
	 * @param bigType
	 * @param smallType
	 * @param freeMarkerTemplate
	 * @param simpleMpLog
	 * @return
	 */
	public abstract Map createCollectionToXmlWithFreemarkerTemplate(String serviceName,String bigType,String smallType,String freeMarkerTemplate,String simpleMpLog);
	
	
	
	/**
	 * Set once by the constructor and used only by createMpCommon; a null here fails only when a
	 * non-reference component is built.
	 */
	private BusinessDataProcess businessDataProcess;
	/**
	 * Supplies the config row in createMpCommon: findMpConfigMap for ordinary components,
	 * getGGTranformerBySmallType for shared ones.
	 */
	private ICoreDataAccess coreDataAccess;
	public AbstractMpFactory(BusinessDataProcess businessDataProcess,ICoreDataAccess coreDataAccess){
		this.businessDataProcess = businessDataProcess;
		this.coreDataAccess = coreDataAccess;
	}
	
	/**
	 * 创建构件的公共部分，隔离变化
	 * @param bigType
	 * @param smallType
	 * @param isRef
	 * @return
	 */
	protected Map createMpCommon(String bigType,String smallType,boolean isRef,String simpleMpLog){
		// All values are strings except where a subclass puts numbers; "enable" is always "true"
		// and "isRef" holds the boolean as text.
		Map map = new HashMap();
		map.put("smallType",smallType);
		map.put("enable",Boolean.TRUE.toString());
		map.put("simpleMpLog",simpleMpLog);
		map.put("isRef",String.valueOf(isRef));
		map.put("bigType",bigType);
		
		// Ordinary components take className and defaults from the component config; shared
		// (isRef) components take className and text from the shared transformer entry instead.
		if(!isRef){
			// The lookup result is dereferenced without a null check, so a bigType/smallType pair
			// with no config row throws NullPointerException.
			Map mpConfigMap = coreDataAccess.findMpConfigMap(bigType,smallType);
			
			// For the two transformer kinds the stored bigType comes from the config's isAlwaysUse
			// flag, not from the caller; "transformer_unau" passed in becomes "transformer_au"
			// when the flag is the string "true". Any other value, or a missing flag, gives
			// "transformer_unau".
			if(("transformer_au".equalsIgnoreCase(bigType) ||
					"transformer_unau".equalsIgnoreCase(bigType))){
				if(mpConfigMap.get("isAlwaysUse") != null && mpConfigMap.get("isAlwaysUse").equals("true")){
					map.put("bigType","transformer_au");
				}else{
					map.put("bigType","transformer_unau");
				}
			}
			map.put("className", mpConfigMap.get("className"));
			// Runs after className and bigType are set, so whatever it copies from mpConfigMap may
			// overwrite them; callers' own put calls come later still.
			businessDataProcess.setMpConfigDefaultValue(map,mpConfigMap);
		}else{
			// No null check: an unknown smallType throws NullPointerException on the next line.
			Map ggpzMap = coreDataAccess.getGGTranformerBySmallType(smallType);
			map.put("className", ggpzMap.get("className"));
			// The shared entry's text is kept here; createCommonMp adds no text of its own, so
			// this is the only label such components get.
			map.put("text", ggpzMap.get("text"));
		}
		
		return map;
	}
}
