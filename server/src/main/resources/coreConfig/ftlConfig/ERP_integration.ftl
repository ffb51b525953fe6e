<#-- ERP outbound: posts the payload (a map, a list of maps or JSON) to the ERP server's erpUrl as
     operation on formKey through HttpSendRequestToERPTransformer and hands on the server's answer. -->
<#assign d = freeMarkerData>
<#macro int v><#if v?is_number>${v?c}<#else>${v?xml}</#if></#macro>
	<bean id="${d.id}_transformer" class="com.vellelia.dee.integration.DeeIntergrationTransformer">
		<property name="properties">
			<map>
				<entry key="transformerName" value="${d.text?xml}"/>
				<entry key="transformerClass" value="com.vellelia.dee.integration.transformer.HttpSendRequestToERPTransformer"/>
<#list ["erpUrl", "operation", "formKey"] as k>
				<entry key="${k}" value="${(d[k]!"")?string?xml}"/>
</#list>
				<entry key="encoding" value="${(d.encoding!"UTF-8")?xml}"/>
				<entry key="connectTimeout"><value type="java.lang.Integer"><@int d.connectTimeout!3000/></value></entry>
				<entry key="readTimeout"><value type="java.lang.Integer"><@int d.readTimeout!30000/></value></entry>
				<entry key="isThrowException"><value type="java.lang.Boolean">${(d.isThrowException!"true")?string}</value></entry>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
