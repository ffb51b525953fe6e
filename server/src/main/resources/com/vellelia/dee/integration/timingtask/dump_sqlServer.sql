CREATE TABLE BOKEDEE_RUNTIMEEXCEPTIONLOG (
  bokedee_log_trace_id varchar(64) NOT NULL PRIMARY KEY,
  errormsg varbinary(max),
  origin_payload varbinary(max),
  interfacename varchar(200),
  servicename varchar(200),
  file_date varchar(8),
  file_time varchar(6),
  filename varchar(200),
  key0 varchar(500),
  key1 varchar(500),
  key2 varchar(500),
  key3 varchar(500),
  key4 varchar(500),
  insert_time bigint,
  retryperson varchar(100),
  retryfrequency int,
  retryresult varbinary(max),
  retrytime varchar(20),
  retrysuccess int
);
CREATE TABLE BOKEDEE_SERVICESEXECUTERECORD (
  interfacename varchar(200) NOT NULL,
  servicename varchar(200) NOT NULL,
  todaysuccesscount bigint,
  todayexecutecount bigint,
  todayexceptioncount bigint,
  successcount bigint,
  executecount bigint,
  exceptioncount bigint,
  lastmodified varchar(20),
  version int,
  PRIMARY KEY (interfacename, servicename)
);
CREATE TABLE BOKEDEE_WARNING_INFO (
  id varchar(32) NOT NULL PRIMARY KEY,
  cycletime varchar(20),
  interfacename varchar(200),
  servicename varchar(200),
  starttime datetime2(3),
  starttime_original bigint,
  warningtype varchar(50),
  warningtypedesc varchar(50),
  lastcount bigint,
  lasttimemillis datetime2(3),
  timemillis datetime2(3),
  warningvalue bigint,
  data varbinary(max),
  costtime varchar(20),
  insert_time bigint
);
CREATE TABLE BOKEDEE_TASK_LOCK (
  task_name varchar(100) NOT NULL,
  holder_name varchar(200) NOT NULL PRIMARY KEY,
  lock_time bigint
);
CREATE TABLE BOKEDEE_TASK_TIME (
  task_name varchar(100) NOT NULL PRIMARY KEY,
  endtime bigint
);
