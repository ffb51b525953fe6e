预警: ${warningMsg.warningtype!}
接口: ${warningMsg.interfacename!}
服务: ${warningMsg.servicename!}
时间: ${warningMsg.starttime!}
周期: ${warningMsg.cycletime!}, 设定次数: ${warningMsg.warningvalue!}, 执行次数: ${warningMsg.lastcount!}
统计区间: ${warningMsg.lasttimemillis!} - ${warningMsg.timemillis!}
