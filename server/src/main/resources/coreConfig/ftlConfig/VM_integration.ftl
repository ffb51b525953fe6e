<#-- VM inbound: the flow answers on the RMI loop-back (rmi://localhost:<rmi_port>/...rmiGateway.<request_channel>)
     that the HTTP entry, the web services, the file upload and the timing tasks call. -->
<#assign d = freeMarkerData>
<#assign channel = d.request_channel!d.path>
	<bean id="${d.id}_gateway" class="com.vellelia.dee.integration.rmi.RmiInboundGateway">
		<property name="requestChannelName" value="${channel?xml}"/>
		<property name="errorChannelName" value="${d.channelId}_errorChannel"/>
		<property name="registryPort" value="${'#'}{systemProperties['rmi_port']}"/>
	</bean>
<#if channel != d.channelId>
	<alias name="${d.channelId}" alias="${channel?xml}"/>
</#if>
	<int:bridge input-channel="${d.channelId}" output-channel="${d.outputChannel}"/>
