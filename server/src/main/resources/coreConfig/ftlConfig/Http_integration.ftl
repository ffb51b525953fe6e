<#-- HTTP inbound: http://<host>:<server.port>/http/<request_channel> (HttpInboundController) reaches
     the flow over the RMI loop-back; without a request_channel the node's path names it. -->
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
