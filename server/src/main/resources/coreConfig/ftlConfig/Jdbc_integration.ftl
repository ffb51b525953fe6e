<#-- JDBC outbound: the update its connector names (queryKey) on the connector's data source, per
     map of the payload (#[map-payload:x] parameters); inside a transaction node's transaction. -->
<#assign d = freeMarkerData>
	<bean id="${d.id}_transformer" class="com.vellelia.dee.integration.jdbc.DeeJdbcOutboundGateway">
		<constructor-arg ref="${d.connector_ref}"/>
		<constructor-arg value="${(d.query!"")?xml}"/>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
