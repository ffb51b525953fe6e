<#-- A transformer node run by its class (className, a DeeTransformer) through DeeIntergrationTransformer. -->
<#assign d = freeMarkerData>
	<bean id="${d.id}_transformer" parent="${d.id}_common"/>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
