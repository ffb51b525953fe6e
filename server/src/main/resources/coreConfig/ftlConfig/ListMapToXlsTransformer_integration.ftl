<#-- Rows to an Excel sheet: colNames (a JSON list of {key: column, value: title}) as a map. -->
<#assign d = freeMarkerData>
<#assign colNames = (d.colNames!"[]")?is_string?then((d.colNames!"[]")?eval, d.colNames)>
	<bean id="${d.id}_transformer" parent="${d.id}_common">
		<property name="properties">
			<map merge="true">
				<entry key="colNames"><map><#list colNames as c><entry key="${c.key?xml}" value="${(c.value!"")?xml}"/></#list></map></entry>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
