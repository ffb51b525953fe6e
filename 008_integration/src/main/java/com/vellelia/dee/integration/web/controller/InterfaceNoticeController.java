/*
 * Serves one notice endpoint, chosen by actionType, with four actions. The first lists the notice
 * types a user can configure, namely the built-in email type plus custom types from core data
 * access, with saved settings filled in. The second saves the whole settings list into the system
 * config map. The third sends a test notice through the named implementation class, but only if
 * that class is a known notice type. The fourth builds an interface/service tree for selection.
 * Every response is HTTP 200 with a JSON map whose result is "success" or "fail" and whose data
 * holds the payload or message.
 */
package com.vellelia.dee.integration.web.controller;

import com.vellelia.dee.integration.classloader.DeeClassLoaderHelper;
import com.vellelia.dee.integration.notice.DeeNoticeType;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.reflect.ReflectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InterfaceNoticeController {
	protected transient Log logger = LogFactory.getLog(getClass());
	/**
	 * Action names compared against the actionType request parameter; any other value gets the
	 * "fail" response at the end.
	 */
	private String GET_NOTICE_CONFIG = "getNoticeConfig";
	private String SAVE_NOTICE_CONFIG = "saveNoticeConfig";
	private String TEST_SEND = "testSend";
	private String FIND_ALL_INTERFACELIST="findAllInterfaceList";//查询所有的接口及其服务
	/*
	 * 默认支持模式 邮件
	 * */
	private final Map<String, Object> default_email=new HashMap<String, Object>(new HashMap<String, Object>(){
		// Template for the built-in email type: disabled by default, with its implementation class
		// and a notice_parameters list of field descriptors (name, label, type, required). The GET
		// action works on a duplicate so that merging saved values never changes this shared
		// template.
		private static final long serialVersionUID = 1L;

		{
			//默认禁用状态
			put("notice_enable", 0);
			
			put("notice_type", "email");
			put("notice_name", "邮件通知");
			// isKnownNoticeImplClass also compares against this class name, which is what allows a
			// test send to the built-in type.
			put("notice_type_implclass", "com.vellelia.dee.integration.notice.EmailNoticeTypeImpl");
			//设置需要保存的参数列表
			put("notice_parameters", new ArrayList<Map<String,Object>>(new ArrayList<Map<String,Object>>(){
				private static final long serialVersionUID = 1L;

				{
					add(new HashMap(new HashMap<String,Object>() {
							private static final long serialVersionUID = 1L;

							{
								put("name", "host");
								put("label", "邮件服务器地址(SMTP)");
								put("type", "String");
								put("required",true);
							}
						}
					));
					add(new HashMap(new HashMap<String,Object>() {
							private static final long serialVersionUID = 1L;

							{
								put("name", "port");
								put("label", "邮件服务器端口");
								put("type", "Number");
								put("required",true);
							}
						}
					));
					add(new HashMap(new HashMap<String,Object>() {
							private static final long serialVersionUID = 1L;

							{
								put("name", "mail_encryption");
								put("label", "加密方式");
								put("type", "Select");
								// A Select-type field carries its choices in select_value as
								// name/value pairs, and the values are the strings "0" and "1".
								put("select_value", new ArrayList<Map<String,String>>(new ArrayList<Map<String,String>>() {
										private static final long serialVersionUID = 1L;

										{
											add(new HashMap(new HashMap<String,String>() {
												private static final long serialVersionUID = 1L;

												{
													put("name", "NONE");
													put("value", "0");	
												}
											}));
											add(new HashMap(new HashMap<String,String>() {
												private static final long serialVersionUID = 1L;

												{
													put("name", "SSL/TLS");
													put("value", "1");	
												}
											}));
										}
									}));
								put("required",true);
							}
						}
					));
					add(new HashMap(new HashMap<String,Object>() {
							private static final long serialVersionUID = 1L;

							{
								put("name", "username");
								put("label", "用户名");
								put("type", "String");
								put("required",true);
							}
						}
					));
					add(new HashMap(new HashMap<String,Object>() {
							private static final long serialVersionUID = 1L;

							{
								put("name", "password");
								put("label", "密码");
								put("type", "Password");
								put("required",true);
							}
						}
					));
					
					add(new HashMap(new HashMap<String,Object>() {
							private static final long serialVersionUID = 1L;

							{
								put("name", "mail_subject");
								put("label", "邮件主题");
								put("type", "String");
								put("required",true);
							}
						}
					));
					add(new HashMap(new HashMap<String,Object>() {
							private static final long serialVersionUID = 1L;

							{
								put("name", "mail_from");
								put("label", "发送者");
								put("type", "String");
								put("required",true);
							}
						}
					));
					add(new HashMap(new HashMap<String,Object>() {
							private static final long serialVersionUID = 1L;

							{
								put("name", "mail_to");
								put("label", "接收者(多个逗号分隔)");
								put("type", "String");
								put("required",true);
							}
						}
					));
					add(new HashMap(new HashMap<String,Object>() {
							private static final long serialVersionUID = 1L;

							{
								put("name", "mail_cc");
								put("label", "抄送(多个逗号分隔)");
								put("type", "String");
								// cc, bcc and replyTo are the only optional email fields; every
								// other field is marked required.
								put("required",false);
							}
						}
					));
					add(new HashMap(new HashMap<String,Object>() {
							private static final long serialVersionUID = 1L;

							{
								put("name", "mail_bcc");
								put("label", "密送(多个逗号分隔)");
								put("type", "String");
								put("required",false);
							}
						}
					));
					add(new HashMap(new HashMap<String,Object>() {
							private static final long serialVersionUID = 1L;

							{
								put("name", "mail_replyTo");
								put("label", "回复邮箱");
								put("type", "String");
								put("required",false);
							}
						}
					));
				}
			}));
		}
	});

	
	@Autowired
	private IDeployDataAccess deployDataAccess;
	@Autowired
	private ICoreDataAccess coreDataAccess;

	/**
	 * 通知处理
	 */
	@RequestMapping("/interfaceNoticeController.do")
	public ResponseEntity<String> handleMessage(HttpServletRequest request, @RequestParam("actionType") String actionType) {
		// Starts as success; only the test-send failure and unknown-action branches change it to
		// fail.
		Map<Object, Object> res = new HashMap<>();
		res.put("result", "success");
		if (GET_NOTICE_CONFIG.equals(actionType)) {
			//所有可操作的通知类型
			List<Map<String, Object>> list = new ArrayList<>();			
			//首次先放入默认实现
			list.add((Map) ReflectUtil.duplicateObject(default_email));
			//放入core自定义通知类型
			list.addAll((List<Map<String, Object>>) ReflectUtil.duplicateObject(coreDataAccess.allCustomNoticeTypeList()));
			//对比查询已经保存的通知信息
			Map map = deployDataAccess.getSystemConfigMap();
			// Without saved notice_info, the templates are returned as-is, with the defaults and
			// no values.
			if (null != map && map.containsKey("notice_info")) {
				List<Map> noticeInfo = (List<Map>) map.get("notice_info");
				Map<Object,Map> nm = new HashMap<>();
				// Saved entries are indexed by notice_type; if two share a type, the later one
				// wins.
				for (Map m : noticeInfo) {
					//先以notice_type进行索引
					nm.put(m.get("notice_type"), m);
				}
				for (Map<String,Object> m:list) {
					// A type with no saved entry keeps its template defaults, including
					// notice_enable 0 for email.
					if(!nm.containsKey(m.get("notice_type"))) {
						continue;
					}
					Map sm = nm.get(m.get("notice_type"));
					//激活状态
					m.put("notice_enable", sm.get("notice_enable"));
					m.put("notice_data_source", sm.get("notice_data_source"));
					m.put("notice_remarks", sm.get("notice_remarks"));
					m.put("notice_interface", sm.get("notice_interface"));
					
					//参数设置处理
					//已保存的设置 notice_parameters
					List<Map> spl = (List<Map>)sm.get("notice_parameters");
					Map<Object,Map> npm = new HashMap<>();
					// Saved parameters are indexed by name so that they can be matched to the
					// template's parameters.
					for (Map spm:spl) {
						npm.put(spm.get("name"), spm);
					}
					//为默认参数设置value
					
					List<Map> mpl = (List<Map>)m.get("notice_parameters");
					for(Map<String,Object> mp:mpl) {
						// Only parameters present in the template receive a value; saved
						// parameters the template no longer lists are dropped, and template
						// parameters with no saved value get no value key.
						if(!npm.containsKey(mp.get("name"))) {
							continue;
						}
						Map pm = npm.get(mp.get("name"));
						mp.put("value", pm.get("value"));
					}
					
				}

				
			}
			res.put("data", list);
			
		} else if (SAVE_NOTICE_CONFIG.equals(actionType)) {
			String json = request.getParameter("data");
			// The posted list replaces the whole notice_info entry, so any type left out of the
			// post loses its saved settings.
			List data = (List) JSONUtil.fromJson(json, List.class);

			Map map = deployDataAccess.getSystemConfigMap();
                         // If no config map exists yet, a new one is created so that the save
                         // still succeeds.
                         if(null==map) {
				map=new HashMap();
				
			}

			map.put("notice_info", data);
			deployDataAccess.updateSystemConfigMap(map);
			
			res.put("data", "保存成功");

		} else if (TEST_SEND.equals(actionType)) {
			String json = request.getParameter("data");
			Map data = (Map) JSONUtil.fromJsonToMap(json);
			try {
				String implClass = (String) data.get("notice_type_implclass");
				// Only the built-in class or a class listed among core's custom types may be
				// instantiated; any other name throws, and the catch below reports it as fail.
				if (!isKnownNoticeImplClass(implClass)) {
					throw new IllegalArgumentException("不支持的通知类型: " + implClass);
				}
				// Sets the context class loader to the DEE loader before the reflective load, so
				// the implementation class is resolved through that loader.
				Thread.currentThread().setContextClassLoader(DeeClassLoaderHelper.getClassLoader());
				// The class needs a public no-argument constructor; it is then given the posted
				// parameters and sends fixed test text.
				DeeNoticeType dnt = (DeeNoticeType) ReflectUtil.classForName(implClass).newInstance();
				dnt.init((List) data.get("notice_parameters"));
				dnt.sendNotice("测试发送");

				res.put("data", "发送成功");
			} catch (Exception e) {
				res.put("result", "fail");
				res.put("data", "发送失败![" + e.getMessage() + "]");
				logger.error("测试发送失败了!", e);
			}
		} else if(FIND_ALL_INTERFACELIST.equals(actionType)) {
			//需要返回所有的接口以及其下服务
			ArrayList<Map<String, Object>> ls = new ArrayList();
			List findAllInterfaceList = deployDataAccess.findAllInterfaceList();
			for(int i = 0 ; i < findAllInterfaceList.size() ; i ++) {
				Map<String,Object> interfaceMap = new HashMap<String,Object>();
				Map map = (Map) findAllInterfaceList.get(i);
				// Services are fetched one interface at a time by the interface's id, so each
				// interface costs one extra lookup.
				List findAllServiceList = deployDataAccess.findAllServiceList(map.get("id").toString());
				//拆分每个服务
				ArrayList<Map<String, Object>> serviceList = new ArrayList();
				for(int j = 0 ; j < findAllServiceList.size() ; j ++) {
					Map m = (Map) findAllServiceList.get(j);
					Map<String,Object> serviceMap = new HashMap<String,Object>();
					serviceMap.put("id", m.get("id").toString());
					// parentId links each service node to its interface node; nodes start
					// unchecked, and label and serviceName hold the same text.
					serviceMap.put("parentId", map.get("id").toString());
					serviceMap.put("checked", false);
					serviceMap.put("label", m.get("text").toString());
					//都是一样的
					serviceMap.put("serviceName", m.get("text").toString());
					serviceList.add(serviceMap);
				}
				interfaceMap.put("id", map.get("id").toString());
				interfaceMap.put("label", map.get("text").toString());
				//都是一样的,全是interfaceName = label
				interfaceMap.put("interfaceName", map.get("text").toString());
				interfaceMap.put("checked", false);
				interfaceMap.put("children", serviceList);
				ls.add(interfaceMap);
			}
			res.put("data", ls);
			
		}else {
			res.put("result", "fail");
			res.put("data", "不存在的操作");
		}

		return ResponseEntity.ok(JSONUtil.toJson(res));
	}

	/**
	 * 判断实现类是否属于默认通知类型或core自定义通知类型
	 */
	private boolean isKnownNoticeImplClass(String className) {
		// A missing implclass in the posted data is rejected here instead of failing later in the
		// reflective load.
		if (className == null) {
			return false;
		}
		if (className.equals(default_email.get("notice_type_implclass"))) {
			return true;
		}
		// Custom types are reloaded on each check; a result that is not a List, or an entry that
		// is not a Map, cannot match.
		Object customTypes = coreDataAccess.allCustomNoticeTypeList();
		if (customTypes instanceof List) {
			for (Object t : (List) customTypes) {
				if (t instanceof Map && className.equals(((Map) t).get("notice_type_implclass"))) {
					return true;
				}
			}
		}
		return false;
	}

}
