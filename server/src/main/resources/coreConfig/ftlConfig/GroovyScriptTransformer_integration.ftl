<#-- A Groovy step as the wizards make it: its scriptContent is the script GroovyTransformer runs. -->
<#assign d = freeMarkerData>
	<bean id="${d.id}_transformer" parent="${d.id}_common">
		<property name="properties">
			<map merge="true">
				<entry key="script"><value>${(d.scriptContent!"")?xml}</value></entry>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
