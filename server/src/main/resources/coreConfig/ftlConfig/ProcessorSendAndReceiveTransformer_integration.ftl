<#-- The node the build puts at the end of the normal and exception flows: it calls the reply flow
     (its first node, "<id>_next") when there is one and hands the answer back to the caller. -->
<#assign d = freeMarkerData>
	<bean id="${d.id}_transformer" parent="${d.id}_common">
		<property name="properties">
			<map merge="true">
				<entry key="catchException"><value type="java.lang.Boolean">true</value></entry>
				<entry key="needReceive"><value type="java.lang.Boolean">${(d.needReceive??)?c}</value></entry>
<#if d.needCall??>
				<entry key="sendChannel" value-ref="${d.id}_next"/>
</#if>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
