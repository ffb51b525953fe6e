<#-- A data source of DataSource.json (bean id: its id; "<id>_<text>" names it too), of the class its
     smallType names: DBCP 2 or DBCP 1 BasicDataSource, or the XA data source StandardXADataSource, pooled
     so that the connections the steps take enlist in the JTA transaction of the XA transaction node. -->
<#assign d = freeMarkerData>
<#assign dbcp2 = d.smallType?contains("dbcp2")>
<#if d.smallType?contains("StandardXADataSource")>
	<bean id="${d.id}" class="org.enhydra.jdbc.pool.StandardXAPoolDataSource" destroy-method="stopPool">
		<property name="dataSource">
			<bean class="${d.smallType?xml}" destroy-method="shutdown">
<#if (d.driverClassName!"")?has_content>
				<property name="driverName" value="${d.driverClassName?xml}"/>
</#if>
				<property name="url" value="${(d.url!"")?xml}"/>
				<property name="user" value="${(d.username!"")?xml}"/>
				<property name="password" value="${d.password!""}"/>
				<property name="transactionManager"><bean class="com.arjuna.ats.jta.TransactionManager" factory-method="transactionManager"/></property>
			</bean>
		</property>
		<property name="user" value="${(d.username!"")?xml}"/>
		<property name="password" value="${d.password!""}"/>
	</bean>
<#else>
	<bean id="${d.id}" class="${d.smallType?xml}" destroy-method="close">
<#if (d.driverClassName!"")?has_content>
		<property name="driverClassName" value="${d.driverClassName?xml}"/>
</#if>
		<property name="url" value="${(d.url!"")?xml}"/>
		<property name="username" value="${(d.username!"")?xml}"/>
		<property name="password" value="${d.password!""}"/>
<#if (d.initialSize!"")?has_content>
		<property name="initialSize" value="${d.initialSize?xml}"/>
</#if>
<#if (d.maxActive!"")?has_content>
		<property name="<#if dbcp2>maxTotal<#else>maxActive</#if>" value="${d.maxActive?xml}"/>
</#if>
<#if (d.maxWait!"")?has_content>
		<property name="<#if dbcp2>maxWaitMillis<#else>maxWait</#if>" value="${d.maxWait?xml}"/>
</#if>
	</bean>
</#if>
	<alias name="${d.id}" alias="${d.id}_${d.text?xml}"/>
