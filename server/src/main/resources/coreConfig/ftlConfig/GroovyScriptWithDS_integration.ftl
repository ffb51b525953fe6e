<#-- A Groovy step with a data source (ds): its scriptContent is the script GroovyTransformer runs,
     with dbop (DBoperator) on that data source. -->
<#assign d = freeMarkerData>
	<bean id="${d.id}_transformer" parent="${d.id}_common">
		<property name="properties">
			<map merge="true">
				<entry key="script"><value>${(d.scriptContent!"")?xml}</value></entry>
<#if (d.ds!"")?has_content>
				<entry key="dataSource" value-ref="${d.ds?xml}"/>
</#if>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
