预警: ${warningMsg.warningtype!}
接口: ${warningMsg.interfacename!}
服务: ${warningMsg.servicename!}
开始时间: ${warningMsg.starttime!}
<#list data![] as node>
节点: ${node.Transformer_Name!}, 消息大小(字节): ${node.payloadRamUsageEstimator!}
</#list>
