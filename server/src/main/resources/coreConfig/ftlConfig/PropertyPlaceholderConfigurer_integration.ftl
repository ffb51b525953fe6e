<#-- The interface's common beans (common-config.bokedee.xml): the global settings as ${'$'}{key}
     placeholders, the run's properties, the channels' interceptors and the node log of the chosen
     store (storageType 0 database, 1 MongoDB, 3 Elasticsearch, 4 InfluxDB, 5+ className, else files
     of the debug log). -->
<#assign d = freeMarkerData>
	<bean class="org.springframework.beans.factory.config.PropertyPlaceholderConfigurer">
		<property name="location" value="file:${d.globalConfig?xml}"/>
		<property name="ignoreResourceNotFound" value="true"/>
		<property name="ignoreUnresolvablePlaceholders" value="true"/>
	</bean>
	<bean id="propertiesObject" class="com.vellelia.dee.integration.transformer.extobject.PropertiesObject"/>
	<bean id="deeDefaultInterceptor" class="com.vellelia.dee.integration.channel.interceptor.DeeDefaultInterceptor"/>
	<bean id="serviceCheckInterceptor" class="com.vellelia.dee.integration.channel.interceptor.ServiceCheckInterceptor"/>
	<bean id="ramUsageEstimatorInterceptor" class="com.vellelia.dee.integration.channel.interceptor.RamUsageEstimatorInterceptor"/>
	<bean id="nodeLogInterceptor" class="com.vellelia.dee.integration.channel.interceptor.NodeLogInterceptor">
		<property name="nodeLogOperate" ref="nodeLogOperate"/>
	</bean>
<#if d.storageType == 0>
	<bean id="nodeLogOperate" class="com.vellelia.dee.integration.channel.interceptor.log.DatabaseLogImpl">
		<property name="dataSource" ref="${d.dataSource!""}"/>
	</bean>
<#elseif d.storageType == 1>
	<bean id="nodeLogOperate" class="com.vellelia.dee.integration.channel.interceptor.log.MongoDBLogImpl">
		<property name="mongoClientFactory">
			<bean class="com.vellelia.dee.integration.channel.interceptor.log.clientfactory.MongoClientFactory">
				<property name="connectParams" value="${(d.connectParams!"")?xml}"/>
			</bean>
		</property>
	</bean>
<#elseif d.storageType == 3>
	<bean id="nodeLogOperate" class="com.vellelia.dee.integration.channel.interceptor.log.EsLogImpl">
		<property name="esClientFactory">
			<bean class="com.vellelia.dee.integration.channel.interceptor.log.clientfactory.EsClientFactory">
				<constructor-arg value="${(d.connectParams!"")?xml}"/>
			</bean>
		</property>
	</bean>
<#elseif d.storageType == 4>
	<bean id="nodeLogOperate" class="com.vellelia.dee.integration.channel.interceptor.log.InfluxDBLogImpl">
		<property name="influxDBClientFactory">
			<bean class="com.vellelia.dee.integration.channel.interceptor.log.clientfactory.InfluxDBClientFactory">
				<constructor-arg value="${(d.connectParams!"")?xml}"/>
			</bean>
		</property>
	</bean>
<#elseif d.storageType gte 5>
	<bean id="nodeLogOperate" class="${(d.className!"")?xml}"/>
<#else>
	<bean id="nodeLogOperate" class="com.vellelia.dee.integration.channel.interceptor.log.FileSystemLogImpl"/>
</#if>
