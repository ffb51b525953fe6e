<#-- Excel to a list or map: deployMapping (the sheet, its cells and its rows) as the map
     XlsToListOrMapSimpleTransformer takes, also when the wizards give it as JSON text. -->
<#assign d = freeMarkerData>
<#macro value v><#if v?is_hash><map><#list v?keys as k><entry key="${k?xml}"><@value v[k]/></entry></#list></map><#elseif v?is_enumerable><list><#list v as i><@value i/></#list></list><#elseif v?is_boolean><value type="java.lang.Boolean">${v?c}</value><#elseif v?is_number><value type="java.lang.Integer">${v?c}</value><#else><value>${v?xml}</value></#if></#macro>
<#assign mapping = d.deployMapping!{}>
<#if mapping?is_string><#assign mapping = mapping?has_content?then(mapping?eval_json, {})></#if>
	<bean id="${d.id}_transformer" parent="${d.id}_common">
		<property name="properties">
			<map merge="true">
				<entry key="deployMapping"><@value mapping/></entry>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
