<#-- The exception flow's error record: ErrorHandle turns the failed message into the serialised record. -->
<#assign d = freeMarkerData>
	<bean id="${d.id}_transformer" class="com.vellelia.dee.integration.handle.ErrorHandle">
		<property name="propertiesObject" ref="propertiesObject"/>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="errorHandle"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
