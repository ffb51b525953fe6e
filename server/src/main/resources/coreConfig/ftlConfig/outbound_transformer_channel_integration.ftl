<#-- The channel of an outbound or transformer node: it carries the node's name and flags for
     the interceptors; the first node of the exception flow is a start channel too. -->
<#assign d = freeMarkerData>
	<bean id="${d.channelId}" class="com.vellelia.dee.integration.channel.DeeNormolChannel">
		<property name="isStartNode" value="${((d.isStartNode!"") == "true")?c}"/>
		<property name="isPackageMessage" value="true"/>
		<property name="isRecod" value="${((d.isRecordLog!"") == "true")?c}"/>
		<property name="propertiesObject" ref="propertiesObject"/>
		<property name="properties">
			<map>
<#list ["interfaceName", "serviceName", "interfaceId", "serviceId", "Transformer_Name", "id", "isNormal", "mode", "logMark", "extends"] as k><#if d[k]??>
				<entry key="${k}" value="${d[k]?string?xml}"/>
</#if></#list>
			</map>
		</property>
		<property name="interceptors">
			<list>
				<ref bean="deeDefaultInterceptor"/>
<#if (d.isStartNode!"") == "true">
				<ref bean="serviceCheckInterceptor"/>
</#if>
<#if (d.isRecordLog!"") == "true">
				<ref bean="nodeLogInterceptor"/>
</#if>
				<ref bean="ramUsageEstimatorInterceptor"/>
			</list>
		</property>
	</bean>
