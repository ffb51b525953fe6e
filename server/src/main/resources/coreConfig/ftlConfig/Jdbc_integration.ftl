<#-- JDBC inbound: polls its connector's select (queryKey) every pollingFrequency milliseconds and
     starts the flow with the rows read (a list of maps); an error goes to the exception flow.
     JDBC outbound: the update its connector names (queryKey) on the connector's data source, per
     map of the payload (#[map-payload:x] parameters); inside a transaction node's transaction. -->
<#assign d = freeMarkerData>
<#if d.bigType == "inbound">
<#assign every = d.pollingFrequency!"">
	<bean id="${d.id}_poller" class="com.vellelia.dee.integration.jdbc.JdbcPollingChannelAdapter">
		<constructor-arg ref="${d.connector_ref}"/>
		<constructor-arg value="${(d.query!"")?xml}"/>
	</bean>
	<int:inbound-channel-adapter ref="${d.id}_poller" channel="${d.channelId}">
		<int:poller fixed-delay="<#if every?is_number>${every?c}<#elseif every?has_content>${every?xml}<#else>1000</#if>" error-channel="${d.channelId}_errorChannel"/>
	</int:inbound-channel-adapter>
	<int:bridge input-channel="${d.channelId}" output-channel="${d.outputChannel}"/>
<#else>
	<bean id="${d.id}_transformer" class="com.vellelia.dee.integration.jdbc.DeeJdbcOutboundGateway">
		<constructor-arg ref="${d.connector_ref}"/>
		<constructor-arg value="${(d.query!"")?xml}"/>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
</#if>
