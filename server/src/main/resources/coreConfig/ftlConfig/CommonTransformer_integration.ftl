<#-- What every transformer node shares: a DeeIntergrationTransformer template bean whose properties
     are the node's values (transformerName, transformerClass and each attribute; an attribute of
     type DataSource refers to the data source's bean, one of type comboxBoolean is a Boolean). A node's own
     template makes the bean "<id>_transformer" from it and subscribes it to the node's channel. -->
<#assign d = freeMarkerData>
<#assign booleans = []>
<#list d.paramNames![] as p><#if p?is_sequence && p?size gt 1 && (p[1]!"") == "comboxBoolean"><#assign booleans = booleans + [p[0]]></#if></#list>
<#macro value v><#if v?is_hash><map><#list v?keys as k><entry key="${k?xml}"><@value v[k]/></entry></#list></map><#elseif v?is_enumerable><list><#list v as i><@value i/></#list></list><#elseif v?is_boolean><value type="java.lang.Boolean">${v?c}</value><#elseif v?is_number><value type="java.lang.Integer">${v?c}</value><#else><value>${v?xml}</value></#if></#macro>
	<bean id="${d.id}_common" abstract="true" class="com.vellelia.dee.integration.DeeIntergrationTransformer">
		<property name="properties">
			<map>
				<entry key="transformerName" value="${d.text?xml}"/>
				<entry key="transformerClass" value="${(d.className!"")?xml}"/>
<#list d?keys as k><#if d[k]?? && !["channelId", "outputChannel", "isStartNode"]?seq_contains(k)>
<#if booleans?seq_contains(k) && d[k]?is_string && ["true", "false"]?seq_contains(d[k])>
				<entry key="${k?xml}"><value type="java.lang.Boolean">${d[k]}</value></entry>
<#elseif (d.dataSourceNames![])?seq_contains(k) && d[k]?has_content>
				<entry key="${k?xml}" value-ref="${d[k]?xml}"/>
<#else>
				<entry key="${k?xml}"><@value d[k]/></entry>
</#if>
</#if></#list>
			</map>
		</property>
	</bean>
