<#-- A user timing task: Quartz runs the job class of its job type, which hands a message to the
     step that calls the service's request channel and writes the task log. A cluster task keeps its
     job and trigger in the BOKEDEE_ tables of the timing-task data source (its url, username and
     password), where the programs sharing them run it once. -->
<#assign d = freeMarkerData>
<bean id="timingTask_${d.id}" class="org.springframework.scheduling.quartz.SchedulerFactoryBean">
  <property name="schedulerName" value="${d.taskname?html}"/>
  <property name="applicationContextSchedulerContextKey" value="applicationContextKey"/>
  <property name="triggers"><list><ref bean="timingTrigger_${d.id}"/></list></property>
<#if (d.cluster!"") == "true">
  <property name="dataSource" ref="timingDataSource_${d.id}"/>
  <property name="transactionManager"><bean class="org.springframework.jdbc.datasource.DataSourceTransactionManager">
    <constructor-arg ref="timingDataSource_${d.id}"/></bean></property>
  <property name="quartzProperties"><props>
    <prop key="org.quartz.jobStore.tablePrefix">BOKEDEE_</prop>
    <prop key="org.quartz.jobStore.isClustered">true</prop>
    <prop key="org.quartz.scheduler.instanceId">AUTO</prop>
  </props></property>
</#if>
</bean>
<#if (d.cluster!"") == "true">
<bean id="timingDataSource_${d.id}" class="org.apache.commons.dbcp2.BasicDataSource" destroy-method="close">
  <property name="url" value="${d.url?html}"/>
  <property name="username" value="${(d.username!"")?html}"/>
  <property name="password" value="${d.password!""}"/>
</bean>
</#if>
<bean id="timingJob_${d.id}" class="org.springframework.scheduling.quartz.JobDetailFactoryBean">
  <property name="jobClass" value="com.vellelia.dee.integration.timingtask.${d.jobtype}"/>
  <property name="durability" value="true"/>
</bean>
<#if d.tasktype == "true">
<bean id="timingTrigger_${d.id}" class="org.springframework.scheduling.quartz.SimpleTriggerFactoryBean">
  <property name="jobDetail" ref="timingJob_${d.id}"/>
  <property name="repeatInterval" value="${d.intervaltime}"/>
  <property name="repeatCount" value="<#if (d.runtimes!"")?has_content>${(d.runtimes?number - 1)?c}<#else>-1</#if>"/>
</bean>
<#else>
<bean id="timingTrigger_${d.id}" class="org.springframework.scheduling.quartz.CronTriggerFactoryBean">
  <property name="jobDetail" ref="timingJob_${d.id}"/>
  <property name="cronExpression" value="${d.cron}"/>
</bean>
</#if>
<bean class="com.vellelia.dee.integration.DeeIntergrationTransformer">
  <property name="properties"><map>
    <entry key="transformerName" value="${d.taskname?html}"/>
    <entry key="transformerClass" value="com.vellelia.dee.integration.transformer.InvokeIntegrationRMIForTimingTransformer"/>
    <entry key="requestChannel" value="${(d.requestChannel!"")?html}"/>
    <entry key="interfaceName" value="${d.interfaceName?html}"/>
    <entry key="serviceName" value="${d.serviceName?html}"/>
    <entry key="timingTaskId" value="${d.timingTaskId}"/>
    <entry key="jobtype" value="${d.jobtype}"/>
  </map></property>
</bean>
<bean class="com.vellelia.dee.integration.transformer.extobject.MessageProxy">
  <constructor-arg><bean class="org.springframework.messaging.support.GenericMessage"><constructor-arg value="${d.taskname?html}"/></bean></constructor-arg>
  <constructor-arg><bean class="com.vellelia.dee.integration.transformer.extobject.PropertiesObject"/></constructor-arg>
</bean>
