<#-- A distributed (XA) transaction: as StartTxTransformer, the rest of the normal flow ("<id>_next"
     on) runs inside it and answers it, but under the JTA transaction manager of the server the
     flows run in (Narayana's, as "<serviceId>_xaTransactionManage"), over the XA data sources of its
     steps, which enlist in it (TransactionTransformer asks READ_COMMITTED: a custom isolation level). -->
<#assign d = freeMarkerData>
	<bean id="${d.serviceId}_xaTransactionManage" class="org.springframework.transaction.jta.JtaTransactionManager">
		<property name="transactionManager"><bean class="com.arjuna.ats.jta.TransactionManager" factory-method="transactionManager"/></property>
		<property name="allowCustomIsolationLevels" value="true"/>
	</bean>
	<bean id="${d.id}_transformer" class="com.vellelia.dee.integration.DeeIntergrationTransformer">
		<property name="properties">
			<map>
				<entry key="transformerName" value="${d.text?xml}"/>
				<entry key="transformerClass" value="<#if (d.className!"")?has_content>${d.className}<#else>com.vellelia.dee.integration.transformer.TransactionTransformer</#if>"/>
				<entry key="transactionTemplate">
					<bean class="org.springframework.transaction.support.TransactionTemplate">
						<constructor-arg ref="${d.serviceId}_xaTransactionManage"/>
					</bean>
				</entry>
				<entry key="sendChannel" value-ref="${d.id}_next"/>
				<entry key="errorChannel" value-ref="${d.errorChannel}"/>
			</map>
		</property>
	</bean>
	<int:service-activator input-channel="${d.channelId}" ref="${d.id}_transformer" method="execute" output-channel="${d.outputChannel}"/>
