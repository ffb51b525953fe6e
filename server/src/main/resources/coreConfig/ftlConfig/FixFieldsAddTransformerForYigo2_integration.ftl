<#-- Fixed fields as the wizards make them (fixFields: a list of {key, value}, or its JSON text; tablePath: "head" or
     "head/detail") for FixFieldsAddTransformer, which takes a map and a dotted path. -->
<#assign d = freeMarkerData>
<#assign fields = d.fixFields![]>
<#if fields?is_string><#assign fields = fields?has_content?then(fields?eval_json, [])></#if>
	<bean id="${d.id}_transformer" parent="${d.id}_common">
		<property name="properties">
			<map merge="true">
				<entry key="tablePath" value="${(d.tablePath!"")?replace("/", ".")?xml}"/>
				<entry key="rowNumColumn" value="norowno"/>
				<entry key="fixFields">
					<map>
<#list fields as f>
						<entry key="${f.key?xml}" value="${(f.value!"")?string?xml}"/>
</#list>
					</map>
				</entry>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
