<#-- FTP outbound: puts the payload (text, bytes or a file) into remote_directory on its connector's
     server as outputPattern (#[function:datestamp:<format>] is the time in that format), without one
     as the message's file_name header, and hands on the remote path. -->
<#assign d = freeMarkerData>
<#assign name = "'" + (d.outputPattern!"")?replace("#\\[function:datestamp:([^\\]]*)\\]", "'+new java.text.SimpleDateFormat('$1').format(new java.util.Date())+'", "r") + "'">
	<bean id="${d.id}_transformer" class="org.springframework.integration.ftp.gateway.FtpOutboundGateway">
		<constructor-arg ref="${d.connector_ref}"/>
		<constructor-arg value="put"/>
		<constructor-arg value="payload"/>
		<property name="remoteDirectoryExpression">
			<bean class="org.springframework.expression.common.LiteralExpression">
				<constructor-arg value="${(d.remote_directory!"/")?xml}"/>
			</bean>
		</property>
<#if (d.outputPattern!"")?has_content>
		<property name="fileNameGenerator">
			<bean class="org.springframework.integration.file.DefaultFileNameGenerator">
				<property name="expression" value="${name?xml}"/>
			</bean>
		</property>
</#if>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer"<#if d.outputChannel??> output-channel="${d.outputChannel}"</#if>/>
