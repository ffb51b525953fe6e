<#-- File outbound: writes the payload to path (or the SpEL path_expression; a leading "@" is dropped
     and System.x reads T(System).x) under outputPattern / outputPattern_expression, and hands the
     written file on. sameFileNameProc: REPLACE, APPEND, FAIL or IGNORE. -->
<#assign d = freeMarkerData>
<#function spel e><#return e?remove_beginning("@")?replace("System.", "T(System).")></#function>
	<int-file:outbound-gateway request-channel="${d.channelId}"<#if d.outputChannel??> reply-channel="${d.outputChannel}"</#if>
<#if (d.path_expression!"")?has_content>
		directory-expression="${spel(d.path_expression)?xml}<#if (d.file_subdir!"")?has_content>+'/${d.file_subdir?xml}'</#if>"
<#else>
		directory="${(d.path!"")?xml}<#if (d.file_subdir!"")?has_content>/${d.file_subdir?xml}</#if>"
</#if>
<#if (d.outputPattern_expression!"")?has_content>
		filename-generator-expression="${spel(d.outputPattern_expression)?xml}"
<#elseif (d.outputPattern!"")?has_content>
		filename-generator-expression="'${d.outputPattern?xml}'"
</#if>
		charset="${(d.encoding!"UTF-8")?xml}" mode="${(d.sameFileNameProc!"REPLACE")?xml}"/>
