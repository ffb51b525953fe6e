<#-- ERP outbound: posts the bills (a map, a list of maps or JSON) to <yigoUrl>/servlet through
     HttpSendRequestToYigoTransformer and hands on the server's data. -->
<#assign d = freeMarkerData>
<#macro number v default><#if v?is_number>${v?c}<#elseif v?has_content>${v?xml}<#else>${default}</#if></#macro>
	<bean id="${d.id}_transformer" class="com.vellelia.dee.integration.DeeIntergrationTransformer">
		<property name="properties">
			<map>
				<entry key="transformerName" value="${d.text?xml}"/>
				<entry key="transformerClass" value="com.vellelia.dee.integration.transformer.HttpSendRequestToYigoTransformer"/>
				<entry key="yigoUrl" value="${(d.yigoUrl!"")?xml}"/>
				<entry key="encoding" value="${(d.encoding!"UTF-8")?xml}"/>
				<entry key="connectTimeout"><value type="java.lang.Integer"><@number d.connectTimeout!"" 3000/></value></entry>
				<entry key="readTimeout"><value type="java.lang.Integer"><@number d.readTimeout!"" 30000/></value></entry>
				<entry key="isThrowException"><value type="java.lang.Boolean">${(d.isThrowException!"true")?string}</value></entry>
				<entry key="isInTransaction"><value type="java.lang.Boolean">${(d.isInTransaction!"true")?string}</value></entry>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
