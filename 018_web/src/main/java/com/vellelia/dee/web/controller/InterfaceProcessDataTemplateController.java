/*
 * Serves one endpoint for data-processing templates, branching on actionType to list custom or
 * standard templates as JSON, save a template, or delete one by id. A template sent without an id
 * key gets a new id from UUIDHexGenerator before saving. The id, generated or sent, is returned as
 * the response. Any exception is caught, logged and its message returned as the body; an unknown
 * actionType returns null.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据加工模板配置公共接口
 */
@RestController
public class InterfaceProcessDataTemplateController {
	 
	protected transient Log logger = LogFactory.getLog(getClass());
	
	@Autowired
	private IDeployDataAccess deployDataAccess;
	
	@Autowired
	private ICoreDataAccess coreDataAccess;
	
	private final String ACTIONTYPE = "actionType";
	 
	@RequestMapping(path = "interfaceProcessDataTemplateController.do", produces = "text/plain;charset=UTF-8", method = { RequestMethod.GET, RequestMethod.POST })
	public String handleRequest(HttpServletRequest request,HttpServletResponse response ){
		String actionType = request.getParameter(ACTIONTYPE);
		String result = null;//返回到前端的字符串
		// A new generator is created per request, and only addOrUpdateOneTemplate uses it.
		IIdentifierGenerator idGenerate = new UUIDHexGenerator();
		try {
			if("findTemplateList".equals(actionType)) {//查询数据加工模板列表
				 result = deployDataAccess.findCustemProcessTemplateJson();				
			}else if("addOrUpdateOneTemplate".equals(actionType)) {//添加模板，如果传进来的数据中有id，就是编辑了
				String str = request.getParameter("value");
				Map map = JSONUtil.fromJsonToMap(str);
				String id = "";
				// The presence of the key alone decides the path. For example, {"name":"a"} gets a
				// generated id put into the map before saving, while {"id":"x"} is saved and
				// answered with x.
				if(!map.containsKey("id")) {//添加状态
					 id = (String) idGenerate.generate();
					 map.put("id", id);
				}else {
					id = (String) map.get("id");
				}
				deployDataAccess.saveOrUpdateCustemProcessTemplate(map);
				result =  id;
			}else if("deleteTemplateListRecord".equals(actionType)) {//删除模板
				// Set before the delete, so a thrown exception replaces it with the error message.
				result = "success";
				String id = request.getParameter("id");
				deployDataAccess.deleteCustemProcessTemplate(id);
			}else if("findStandardTemplateList".equals(actionType)) {//查询标准数据加工模板列表
				result = coreDataAccess.findStandardProcessTemplateJson();				
			}
			
		} catch (Exception e) {
            result = e.getMessage();
			logger.error(e.getMessage(), e);
		}		
		
		return result;
	}
}
