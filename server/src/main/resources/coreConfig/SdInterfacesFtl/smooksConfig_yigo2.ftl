<#-- Smooks binding of the XML that xmlConfig_yigo2.ftl shows: the root table to a map in the list
     "<yigoKey>_dees" (the bills, as the flow's steps take them), each further table to a list of maps
     under its name. The maps keep their keys
     in lower case (the flow's key mapping turns them into the ERP's names). -->
<#assign d = freeMarkerData>
<#assign head = d.tableNames[0]>
<smooks-resource-list xmlns="http://www.milyn.org/xsd/smooks-1.1.xsd" xmlns:jb="http://www.milyn.org/xsd/smooks/javabean-1.4.xsd">
	<jb:bean beanId="${d.yigoKey}_dees" class="java.util.ArrayList" createOnElement="${head}">
		<jb:wiring beanIdRef="${head}"/>
	</jb:bean>
	<jb:bean beanId="${head}" class="com.vellelia.dee.web.util.CaseInsensitiveHashMap" createOnElement="${head}">
<#list d[head + "_store"]![] as f>
		<jb:value property="${f.key}" data="${head}/${f.key}"/>
</#list>
<#list d.tableNames as t><#if t_index gt 0>
		<jb:wiring property="${t}" beanIdRef="${t}_list"/>
</#if></#list>
	</jb:bean>
<#list d.tableNames as t><#if t_index gt 0>
	<jb:bean beanId="${t}_list" class="java.util.ArrayList" createOnElement="${head}">
		<jb:wiring beanIdRef="${t}"/>
	</jb:bean>
	<jb:bean beanId="${t}" class="com.vellelia.dee.web.util.CaseInsensitiveHashMap" createOnElement="${head}/${t}">
<#list d[t + "_store"]![] as f>
		<jb:value property="${f.key}" data="${head}/${t}/${f.key}"/>
</#list>
	</jb:bean>
</#if></#list>
</smooks-resource-list>
