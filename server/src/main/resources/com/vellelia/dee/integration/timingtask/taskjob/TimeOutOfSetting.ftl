预警: ${warningMsg.warningtype!}
接口: ${warningMsg.interfacename!}
服务: ${warningMsg.servicename!}
开始时间: ${warningMsg.starttime!}
耗时(秒): ${warningMsg.costtime!}
