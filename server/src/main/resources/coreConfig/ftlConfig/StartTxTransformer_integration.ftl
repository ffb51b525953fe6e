<#-- A transaction (ds: the data source of the service's JDBC steps): the rest of the normal flow
     ("<id>_next" on) runs inside it and answers it; on an error the exception flow answers and
     the transaction rolls back. The service's transaction manager is "<serviceId>_transactionManage". -->
<#assign d = freeMarkerData>
	<bean id="${d.serviceId}_transactionManage" class="org.springframework.jdbc.datasource.DataSourceTransactionManager">
		<property name="dataSource" ref="${d.ds}"/>
	</bean>
	<bean id="${d.id}_transformer" class="com.vellelia.dee.integration.DeeIntergrationTransformer">
		<property name="properties">
			<map>
				<entry key="transformerName" value="${d.text?xml}"/>
				<entry key="transformerClass" value="<#if (d.className!"")?has_content>${d.className}<#else>com.vellelia.dee.integration.transformer.TransactionTransformer</#if>"/>
				<entry key="transactionTemplate">
					<bean class="org.springframework.transaction.support.TransactionTemplate">
						<constructor-arg ref="${d.serviceId}_transactionManage"/>
					</bean>
				</entry>
				<entry key="sendChannel" value-ref="${d.id}_next"/>
				<entry key="errorChannel" value-ref="${d.errorChannel}"/>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute" output-channel="${d.outputChannel}"/>
