CREATE TABLE BOKEDEE_RUNTIMEEXCEPTIONLOG (
  bokedee_log_trace_id VARCHAR2(64) NOT NULL PRIMARY KEY,
  errormsg BLOB,
  origin_payload BLOB,
  interfacename VARCHAR2(200),
  servicename VARCHAR2(200),
  file_date VARCHAR2(8),
  file_time VARCHAR2(6),
  filename VARCHAR2(200),
  key0 VARCHAR2(500),
  key1 VARCHAR2(500),
  key2 VARCHAR2(500),
  key3 VARCHAR2(500),
  key4 VARCHAR2(500),
  insert_time NUMBER(19),
  retryperson VARCHAR2(100),
  retryfrequency NUMBER(10),
  retryresult BLOB,
  retrytime VARCHAR2(20),
  retrysuccess NUMBER(10)
);
CREATE TABLE BOKEDEE_SERVICESEXECUTERECORD (
  interfacename VARCHAR2(200) NOT NULL,
  servicename VARCHAR2(200) NOT NULL,
  todaysuccesscount NUMBER(19),
  todayexecutecount NUMBER(19),
  todayexceptioncount NUMBER(19),
  successcount NUMBER(19),
  executecount NUMBER(19),
  exceptioncount NUMBER(19),
  lastmodified VARCHAR2(20),
  version NUMBER(10),
  PRIMARY KEY (interfacename, servicename)
);
CREATE TABLE BOKEDEE_WARNING_INFO (
  id VARCHAR2(32) NOT NULL PRIMARY KEY,
  cycletime VARCHAR2(20),
  interfacename VARCHAR2(200),
  servicename VARCHAR2(200),
  starttime TIMESTAMP(3),
  starttime_original NUMBER(19),
  warningtype VARCHAR2(50),
  warningtypedesc VARCHAR2(50),
  lastcount NUMBER(19),
  lasttimemillis TIMESTAMP(3),
  timemillis TIMESTAMP(3),
  warningvalue NUMBER(19),
  data BLOB,
  costtime VARCHAR2(20),
  insert_time NUMBER(19)
);
CREATE TABLE BOKEDEE_TASK_LOCK (
  task_name VARCHAR2(100) NOT NULL,
  holder_name VARCHAR2(200) NOT NULL PRIMARY KEY,
  lock_time NUMBER(19)
);
CREATE TABLE BOKEDEE_TASK_TIME (
  task_name VARCHAR2(100) NOT NULL PRIMARY KEY,
  endtime NUMBER(19)
);
