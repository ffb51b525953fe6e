<#-- What every transformer node shares: a DeeIntergrationTransformer template bean whose properties
     are the node's values (transformerName, transformerClass and each attribute; an attribute of
     type DataSource refers to the data source's bean). A node's own
     template makes the bean "<id>_transformer" from it and subscribes it to the node's channel. -->
<#assign d = freeMarkerData>
<#macro value v><#if v?is_hash><map><#list v?keys as k><entry key="${k?xml}"><@value v[k]/></entry></#list></map><#elseif v?is_enumerable><list><#list v as i><@value i/></#list></list><#elseif v?is_boolean><value type="java.lang.Boolean">${v?c}</value><#elseif v?is_number><value type="java.lang.Integer">${v?c}</value><#else><value>${v?xml}</value></#if></#macro>
	<bean id="${d.id}_common" abstract="true" class="com.vellelia.dee.integration.DeeIntergrationTransformer">
		<property name="properties">
			<map>
				<entry key="transformerName" value="${d.text?xml}"/>
				<entry key="transformerClass" value="${(d.className!"")?xml}"/>
<#list d?keys as k><#if d[k]?? && !["channelId", "outputChannel", "isStartNode"]?seq_contains(k)>
<#if (d.dataSourceNames![])?seq_contains(k) && d[k]?has_content>
				<entry key="${k?xml}" value-ref="${d[k]?xml}"/>
<#else>
				<entry key="${k?xml}"><@value d[k]/></entry>
</#if>
</#if></#list>
			</map>
		</property>
	</bean>
