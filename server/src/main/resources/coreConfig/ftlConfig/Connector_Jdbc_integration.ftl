<#-- A JDBC connector of Connector.json: the operations on its data source (dataSourceRef). -->
<#assign d = freeMarkerData>
	<bean id="${d.id}" class="org.springframework.jdbc.core.JdbcTemplate">
		<constructor-arg ref="${d.dataSourceRef}"/>
	</bean>
