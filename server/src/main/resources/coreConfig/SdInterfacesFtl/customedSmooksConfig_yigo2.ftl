<#-- Smooks binding of an XML whose structure the user drew (treestore): the bill's header table
     is read from createOnElement2 into the map "<first table>"; a header field of class "List" makes
     the header repeat, collected on createOnElement1 into the list "<first table>s"; each further
     table is read from createOnElement3 into a list of maps under its name in the header. The maps
     keep their keys in lower case (the flow's key mapping turns them into the ERP's names). -->
<#assign d = freeMarkerData>
<#assign head = d.tableNames[0]>
<#assign el = d.createOnElements>
<#assign el3 = el.createOnElement3!el.createOnElement2>
<#assign listId = head>
<#list d[head + "_store"]![] as f><#if (f["class"]!"") == "List"><#assign listId = listId + "s"></#if></#list>
<smooks-resource-list xmlns="http://www.milyn.org/xsd/smooks-1.1.xsd" xmlns:jb="http://www.milyn.org/xsd/smooks/javabean-1.4.xsd">
<#if listId != head>
	<jb:bean beanId="${listId}" class="java.util.ArrayList" createOnElement="${el.createOnElement1}">
		<jb:wiring beanIdRef="${head}"/>
	</jb:bean>
</#if>
	<jb:bean beanId="${head}" class="com.vellelia.dee.web.util.CaseInsensitiveHashMap" createOnElement="${el.createOnElement2}">
<#list d[head + "_store"]![] as f><#if (f["class"]!"") != "List">
		<jb:value property="${f.key}" data="${el.createOnElement2}/${f.key}"/>
</#if></#list>
<#list d.tableNames as t><#if t_index gt 0>
		<jb:wiring property="${t}" beanIdRef="${t}_list"/>
</#if></#list>
	</jb:bean>
<#list d.tableNames as t><#if t_index gt 0>
	<jb:bean beanId="${t}_list" class="java.util.ArrayList" createOnElement="${el.createOnElement2}">
		<jb:wiring beanIdRef="${t}"/>
	</jb:bean>
	<jb:bean beanId="${t}" class="com.vellelia.dee.web.util.CaseInsensitiveHashMap" createOnElement="${el3}">
<#list d[t + "_store"]![] as f>
		<jb:value property="${f.key}" data="${el3}/${f.key}"/>
</#list>
	</jb:bean>
</#if></#list>
</smooks-resource-list>
