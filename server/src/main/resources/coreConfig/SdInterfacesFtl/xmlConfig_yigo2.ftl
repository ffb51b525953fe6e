<#-- The XML that an XML → ERP interface takes: the bill's first table as the root, its fields as
     elements, each further table as repeated child elements; each value shows the field's type. -->
<#assign d = freeMarkerData>
<#assign head = d.tableNames[0]>
<${head}>
<#list d[head + "_store"]![] as f>
	<${f.key}>${f.dataType!f.fieldType!"String"}</${f.key}>
</#list>
<#list d.tableNames as t><#if t_index gt 0>
	<${t}>
<#list d[t + "_store"]![] as f>
		<${f.key}>${f.dataType!f.fieldType!"String"}</${f.key}>
</#list>
	</${t}>
</#if></#list>
</${head}>
