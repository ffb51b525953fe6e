运行异常
接口: ${errorinfo.interfacename!errorinfo.interfaceName!}
服务: ${errorinfo.servicename!errorinfo.serviceName!}
日志编号: ${errorinfo.bokedee_log_trace_id!}
异常信息:
${errorinfo.msg!}
