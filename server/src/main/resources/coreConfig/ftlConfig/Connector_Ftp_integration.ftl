<#-- An FTP connector of Connector.json (its data: host, port, username, password): the session
     factory of the FTP steps that name it. -->
<#assign d = freeMarkerData>
<#assign port = d.port!21>
	<bean id="${d.id}" class="org.springframework.integration.ftp.session.DefaultFtpSessionFactory">
		<property name="host" value="${(d.host!"")?xml}"/>
		<property name="port" value="<#if port?is_number>${port?c}<#else>${port?xml}</#if>"/>
		<property name="username" value="${(d.username!"")?xml}"/>
		<property name="password" value="${d.password!""}"/>
	</bean>
