/*
 * Spring REST endpoint that first checks the licence and then does one of two actions chosen by
 * the actionType parameter. The "updateSdInterfaceByIdAndType" action reads posted JSON and picks
 * up to three element names from a tree of nodes. It also converts field types, renders an XML
 * config from a FreeMarker template, and saves the result with the interface info. The
 * "createInterfaceJsonFile" action builds a service and its message processors from a stored
 * record through CustomedXml2Yigo20ServiceFlowMp, replacing any service the record already linked,
 * and then saves the new link on the record. Any exception restores the deleted service through
 * putBackService and returns a JSON result of false with the message.
 */
package com.vellelia.dee.web.controller;

import com.vellelia.dee.web.data.BusinessDataProcess;
import com.vellelia.dee.web.data.access.ICoreDataAccess;
import com.vellelia.dee.web.data.access.IDeployDataAccess;
import com.vellelia.dee.web.simpleDeploy.CustomedXml2Yigo20ServiceFlowMp;
import com.vellelia.dee.web.simpleDeploy.util.YigoFieldTypeMapping;
import com.vellelia.dee.web.util.LicInfoVerify;
import com.vellelia.dee.web.util.format.JavaFormatUtil;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.freemarker.FreeMarkerEngine;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InterfaceSimpleConfigCustomedXmlToYigo20Controller {
	
	private final Log logger = LogFactory.getLog(getClass());
	
	@Autowired
	private ICoreDataAccess coreDataAccess;
	
	@Autowired
	private IDeployDataAccess deployDataAccess;
	
	@Autowired
	private BusinessDataProcess businessDataProcess;
	@Autowired
	private InterfaceInfoSaveController interfaceInfoSaveController;
	
	@RequestMapping(path = "interfaceSimpleConfigCustomedXmlToYigo20Controller.do", produces = "text/plain;charset=UTF-8", method = {RequestMethod.GET,RequestMethod.POST})
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception{
		List interfaces = this.deployDataAccess.findAllInterfaceList();
		// The licence check counts all interfaces and their services; any answer other than
		// "success" is sent back as the response body, unwrapped.
		String licErrMsg = LicInfoVerify.verify(request, interfaces.size(), this.deployDataAccess.findAllServiceSizeByInterfaceName(interfaces));
		if (!"success".equals(licErrMsg))
		{
			return licErrMsg;
		}
		String actionType = request.getParameter("actionType");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The result starts as true, so an unknown or missing actionType returns {"result":true}
		// without doing anything.
		Map result = new HashMap();
		result.put("result", Boolean.valueOf(true));
		// These are declared outside the try block so that the catch block can restore a service
		// deleted in the second branch.
		Map oldService = null;
		Map oldProcessors = null;
		try
		{
			if ("updateSdInterfaceByIdAndType".equals(actionType))
			{
				String data = request.getParameter("data");
				Map allData = JSONUtil.fromJsonToMap(data);
				// This is a copy of the inner data map, so the keys added below (createOnElements,
				// the converted stores, tableNames) go only to the template model, not into the
				// map that is saved.
				Map map = new HashMap((Map)allData.get("data"));
				String treeStore = map.get("treestore").toString();
				List treeList = (List)JSONUtil.fromJson(treeStore, List.class);
				List arrList = new ArrayList();
				// This fills arrList, depth first, with the text of every tree node that has
				// children.
				getTreeStoreNode(treeList, arrList);
				Map createOnElements = new HashMap();
				String createOnElement1 = "createOnElement1";
				String createOnElement2 = "createOnElement2";
				String createOnElement3 = "createOnElement3";
				// One name fills slots 1 and 2; two or three names fill slots in order. For more
				// names, slot 3 takes the last one, so [A,B,C,D,E] gives A, B, E. An empty list
				// reaches the last branch, where get(0) throws, and the request ends in the catch
				// block with result false.
				if (arrList.size() == 1)
				{
					createOnElements.put(createOnElement1, arrList.get(0));
					createOnElements.put(createOnElement2, arrList.get(0));
				}
				else if (arrList.size() == 2)
				{
					createOnElements.put(createOnElement1, arrList.get(0));
					createOnElements.put(createOnElement2, arrList.get(1));
				}
				else if (arrList.size() == 3)
				{
					createOnElements.put(createOnElement1, arrList.get(0));
					createOnElements.put(createOnElement2, arrList.get(1));
					createOnElements.put(createOnElement3, arrList.get(2));
				}
				else
				{
					createOnElements.put(createOnElement1, arrList.get(0));
					createOnElements.put(createOnElement2, arrList.get(1));
					createOnElements.put(createOnElement3, arrList.get(arrList.size() - 1));
				}
				map.put("createOnElements", createOnElements);
				allData.put("modifytime", sdf.format(new Date()));
				// billTable is a comma list such as "A,B"; each name selects the key "A_store" or
				// "B_store", whose list is replaced by its converted form.
				String[] billTables = map.get("billTable").toString().split(",");
				for (String s : billTables)
				{
					map.put(s + "_store", YigoFieldTypeMapping.yigoTypeToXmlType(this.coreDataAccess, (List)map.get(s + "_store")));
				}
				String result2 = null;
				map.put("tableNames", map.get("billTable").toString().split(","));
				FreeMarkerEngine engine = new FreeMarkerEngine();
				engine.setModel("freeMarkerData", map);
				engine.setModel("cdataStart", "<![CDATA[");
				engine.setModel("cdataEnd", "]]>");
				InputStream file = this.coreDataAccess.getSdInterfacesFtlFile("customedSmooksConfig_yigo2.ftl");
				// If rendering fails and closing the stream then fails too, the close error is
				// added as suppressed, so the render error is still the one thrown.
				Throwable primaryError = null;
				try
				{
					result2 = JavaFormatUtil.format("xml", engine.parseString(file, "UTF-8"));
				}
				catch (Throwable thrown)
				{
					primaryError = thrown; throw thrown;
				}
				finally
				{
					if (file != null) {
						if (primaryError != null) {
							try
							{
								file.close();
							}
							catch (Throwable closeError)
							{
								primaryError.addSuppressed(closeError);
							}
						} else {
							file.close();
						}
					}
				}
				((Map)allData.get("data")).put("smooksConfig", result2);
				this.deployDataAccess.saveOrUpdateSdInterfaceInfo(allData);
			}
			else if ("createInterfaceJsonFile".equals(actionType))
			{
				String id = request.getParameter("id");
				String interfaceId = request.getParameter("interfaceId");
				Map map = this.deployDataAccess.findSdInterfaceDataById(id);
				String type = (String)map.get("type");
				String desc = (String)map.get("description");
				String text = (String)map.get("text");
				String oldInterfaceId = null;
				String serviceId = null;
				Map mpServiceMap = null;
				List resultServiceList = null;
				// "interfaces" maps an interface id to a list of service ids; only the first key
				// and that key's first service id are used.
				Object interfaceObj = map.get("interfaces");
				if (interfaceObj != null)
				{
					oldInterfaceId = (String)((Map)interfaceObj).keySet().iterator().next();
					serviceId = (String)((List)((Map)interfaceObj).get(oldInterfaceId)).get(0);
					// kept to be put back if the new service cannot be made
					oldService = this.deployDataAccess.findServiceMapByInterfaceId(oldInterfaceId, serviceId);
					oldProcessors = this.deployDataAccess.findServiceMessageProcessor(oldInterfaceId, serviceId);
					// The old service is deleted before the new one is built; the copies read
					// above let the catch block restore it.
					this.deployDataAccess.deleteService(oldInterfaceId, serviceId);
				}
				// A new interface is made only when no interfaceId was posted and the record has
				// no link. Otherwise the new service is put in front of the existing services of
				// the posted or linked interface.
				if ((((interfaceId == null) || (interfaceId.equals("")))) && (interfaceObj == null))
				{
					CustomedXml2Yigo20ServiceFlowMp xml2Yigo20ServiceFlowMp = new CustomedXml2Yigo20ServiceFlowMp(this.businessDataProcess, this.coreDataAccess, this.deployDataAccess);
					Map fieldMap = this.deployDataAccess.findSdInterfaceByIdAndType(id, type);
					Map resultInterfaceMap = null;
					mpServiceMap = xml2Yigo20ServiceFlowMp.xml2YigoServiceMp(fieldMap, text, desc);
					resultInterfaceMap = this.deployDataAccess.saveOrUpdateInterface(xml2Yigo20ServiceFlowMp.getInterfaceMap());
					if (resultInterfaceMap != null) {
						interfaceId = (String)resultInterfaceMap.get("id");
					}
					// Services are saved only once an interface id is known; if none is known,
					// resultServiceList stays null and the reply reports false.
					if (interfaceId != null) {
						resultServiceList = this.deployDataAccess.saveOrUpdateServices(interfaceId, xml2Yigo20ServiceFlowMp.getServiceList(), this.coreDataAccess.findDefaultMessageProcessors());
					}
				}
				else
				{
					CustomedXml2Yigo20ServiceFlowMp xml2Yigo20ServiceFlowMp = new CustomedXml2Yigo20ServiceFlowMp(this.businessDataProcess, this.coreDataAccess, this.deployDataAccess);
					Map fieldMap = this.deployDataAccess.findSdInterfaceByIdAndType(id, type);
					mpServiceMap = xml2Yigo20ServiceFlowMp.xml2YigoServiceMp(fieldMap, text, desc);
					if (interfaceObj != null) {
						interfaceId = oldInterfaceId;
					}
					resultServiceList = this.deployDataAccess.findAllServiceList(interfaceId);
					Map newService = (Map)xml2Yigo20ServiceFlowMp.getServiceList().get(0);
					// The new service is put at index 0 because all later steps treat element 0 as
					// the new service.
					resultServiceList.add(0, newService);
					this.deployDataAccess.saveOrUpdateServices(interfaceId, resultServiceList, this.coreDataAccess.findDefaultMessageProcessors());
				}
				if ((resultServiceList == null) || (resultServiceList.isEmpty()))
				{
					result.put("result", Boolean.valueOf(false));
				}
				else
				{
					// Processor lists are looked up under the record's text, one for the "normal"
					// direction and one for the "response" direction.
					Map mpMap = (Map)mpServiceMap.get(text);
					List mpNormalList = (List)mpMap.get("normal");
					if (mpNormalList != null)
					{
						try
						{
							for (int i = 0; i < mpNormalList.size(); i++) {
								this.deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, (String)((Map)resultServiceList.get(0)).get("id"), (Map)mpNormalList.get(i), "normal");
							}
						}
						catch (Exception e)
						{
							// If a normal processor fails to save, the new service is removed
							// before the error is rethrown, and the catch block then restores the
							// old one. The response loop below has no such step.
							this.deployDataAccess.deleteService(interfaceId, (String)((Map)resultServiceList.get(0)).get("id"));
							throw e;
						}
					}
					List mpResponseList = (List)mpMap.get("response");
					if (mpResponseList != null) {
						for (int i = 0; i < mpResponseList.size(); i++) {
							this.deployDataAccess.saveOrUpdateMessageProcessor(interfaceId, (String)((Map)resultServiceList.get(0)).get("id"), (Map)mpResponseList.get(i), "response");
						}
					}
					// The record's link is replaced by a single entry, interfaceId to the new
					// service id, which is the same shape read back when the record is next
					// processed.
					List<String> serviceIdList = new ArrayList();
					serviceIdList.add(((Map)resultServiceList.get(0)).get("id").toString());
					Map interfaceServiceMap = new HashMap();
					interfaceServiceMap.put(interfaceId, serviceIdList);
					interfaceInfoSaveController.updateLogLocation(interfaceId);
					map.put("interfaces", interfaceServiceMap);
					this.deployDataAccess.saveOrUpdateSdInterfaceInfo(map);
				}
			}
		}
		catch (Exception e)
		{
			putBackService(oldService, oldProcessors);
			result.put("result", Boolean.valueOf(false));
			result.put("data", e.getMessage());
			this.logger.error(e.getMessage(), e);
		}
		return JSONUtil.toJson(result);
	}

	/** Puts the deleted service back, unless a service of its name is in its interface again. */
	private void putBackService(Map oldService, Map oldProcessors)
	{
		// Null means no service was deleted before the failure, so there is nothing to restore.
		if (oldService == null) {
			return;
		}
		String interfaceId = (String)oldService.get("parentId");
		for (Object service : this.deployDataAccess.findAllServiceList(interfaceId)) {
			// Comparing by text avoids a duplicate when a service of that name was saved before
			// the failure happened.
			if (oldService.get("text").equals(((Map)service).get("text"))) {
				return;
			}
		}
		this.deployDataAccess.saveOrUpdateService(interfaceId, oldService, null);
		// The processors are saved again under the old service's own id, in the interface taken
		// from its parentId.
		this.deployDataAccess.saveOrUpdateMessageProcessorList(interfaceId, (String)oldService.get("id"), oldProcessors);
	}
	
	/**
	 * Each node must carry a children list, because a node without one throws at size(). A
	 * parent's text is added before its descendants, and leaves add nothing, so A{B{C{}}, D{}}
	 * yields [A, B].
	 */
	private void getTreeStoreNode(List treeList, List arrList)
	{
		if (treeList != null)
		{
			String text = "text";
			String children = "children";
			for (int i = 0; i < treeList.size(); i++)
			{
				Map treeMap = (Map)treeList.get(i);
				List childList = (List)treeMap.get(children);
				if (childList.size() > 0)
				{
					arrList.add(treeMap.get(text).toString());
					// The loop looks up the children entry again so it can recurse into it; break
					// stops after the first match.
					for (Iterator entryIterator = treeMap.entrySet().iterator(); entryIterator.hasNext();)
					{
						Map.Entry entry = (Map.Entry)entryIterator.next();
						Object key = entry.getKey();
						Object value = entry.getValue();
						if (key.equals(children))
						{
							getTreeStoreNode((List)value, arrList);
							break;
						}
					}
				}
			}
		}
	}

}
