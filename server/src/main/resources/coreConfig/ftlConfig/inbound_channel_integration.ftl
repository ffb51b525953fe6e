<#-- The start channel of a flow: an inbound node's channel. The run's properties begin here,
     the service is marked busy while a message passes, and the node log is written when it ends. -->
<#assign d = freeMarkerData>
	<bean id="${d.channelId}" class="com.vellelia.dee.integration.channel.DeeNormolChannel">
		<property name="isStartNode" value="true"/>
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
				<ref bean="serviceCheckInterceptor"/>
<#if (d.isRecordLog!"") == "true">
				<ref bean="nodeLogInterceptor"/>
</#if>
				<ref bean="ramUsageEstimatorInterceptor"/>
			</list>
		</property>
	</bean>
