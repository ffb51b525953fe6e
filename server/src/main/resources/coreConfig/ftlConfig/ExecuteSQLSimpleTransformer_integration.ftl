<#-- SQL statements on a data source: queries (a JSON list of {value: sql}) as a list of the SQL, resultIndexOf
     as a number and ignoreSQLError as a boolean. -->
<#assign d = freeMarkerData>
<#assign queries = d.queries?is_string?then(d.queries?eval, d.queries)>
	<bean id="${d.id}_transformer" parent="${d.id}_common">
		<property name="properties">
			<map merge="true">
				<entry key="queries"><list><#list queries as q><value>${q?is_hash?then(q.value, q)?xml}</value></#list></list></entry>
				<entry key="resultIndexOf"><value type="java.lang.Integer">${(d.resultIndexOf!"1")?string}</value></entry>
				<entry key="ignoreSQLError"><value type="java.lang.Boolean">${(d.ignoreSQLError!"false")?string}</value></entry>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
