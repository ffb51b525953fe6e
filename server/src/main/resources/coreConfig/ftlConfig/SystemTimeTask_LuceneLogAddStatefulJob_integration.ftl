<#-- The system task LuceneLogAddStatefulJob of coreConfig/timingTask/TimingTask.json on its cron; the job writes its own log. -->
<#assign d = freeMarkerData>
<bean id="systemTimingTask_${d.id}" class="org.springframework.scheduling.quartz.SchedulerFactoryBean">
  <property name="schedulerName" value="${d.taskname?html}"/>
  <property name="triggers"><list>
    <bean class="org.springframework.scheduling.quartz.CronTriggerFactoryBean">
      <property name="cronExpression" value="${d.cron}"/>
      <property name="jobDetail"><bean class="org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean">
        <property name="targetObject"><bean class="com.vellelia.dee.integration.handle.LuceneLogAddStatefulJob"/></property>
        <property name="targetMethod" value="execute"/>
        <property name="concurrent" value="false"/>
      </bean></property>
    </bean>
  </list></property>
</bean>
