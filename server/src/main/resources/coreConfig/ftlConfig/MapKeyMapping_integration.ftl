<#-- Key mapping. fieldExpression is a list of "target:source" (MapKeyMappingTransformer's form:
     "~" after the source drops the old key, "~h" after a deeper target takes the value from the
     parent record), or, as the wizards make it, the JSON text of a list of {one: source, two: target,
     three: "1" when the target lies a level deeper, four: "1" to drop the old key, five: the source's
     last name}. -->
<#assign d = freeMarkerData>
<#assign fe = d.fieldExpression![]>
<#if fe?is_string><#assign fe = fe?has_content?then(fe?eval_json, [])></#if>
	<bean id="${d.id}_transformer" parent="${d.id}_common">
		<property name="properties">
			<map merge="true">
				<entry key="fieldExpression">
					<list>
<#list fe as e><#if e?is_hash>
						<value>${e.two?xml}<#if (e.three!"") == "1">~h</#if>:${(e.five!e.one)?xml}<#if (e.four!"") == "1">~</#if></value>
<#else>
						<value>${e?xml}</value>
</#if></#list>
					</list>
				</entry>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
