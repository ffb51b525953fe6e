<#-- VM inbound: the flow answers on the RMI loop-back (rmi://localhost:<rmi_port>/...rmiGateway.<request_channel>)
     that the HTTP entry, the web services, the file upload and the timing tasks call. -->
<#assign d = freeMarkerData>
<#assign channel = d.request_channel>
	<bean id="${d.id}_gateway" class="com.vellelia.dee.integration.rmi.RmiInboundGateway">
		<property name="requestChannelName" value="${channel?xml}"/>
		<property name="errorChannelName" value="${d.channelId}_errorChannel"/>
		<property name="registryPort" value="${'#'}{systemProperties['rmi_port']}"/>
	</bean>
<#if channel != d.channelId>
	<alias name="${d.channelId}" alias="${channel?xml}"/>
</#if>
<#-- the 5-minute service check's probe (ServiceStatusCheckUtils) is answered here and goes no further -->
	<int:router input-channel="${d.channelId}" expression="payload == 'vellelia_dee_serviceCheck_test' ? '${d.id}_serviceCheck' : '${d.outputChannel}'"/>
	<int:service-activator input-channel="${d.id}_serviceCheck" method="execute">
		<bean class="com.vellelia.dee.integration.DeeIntergrationTransformer">
			<property name="properties"><map><entry key="transformerName" value="serviceCheck"/>
				<entry key="transformerClass" value="com.vellelia.dee.integration.transformer.NoPollingTypeServiceStatusCheckTransformer"/></map></property>
		</bean>
	</int:service-activator>
