<#-- The config upgrade log (configUpgrade.html): each base config file and each service, whether it
     was upgraded and what was noted. -->
<#assign d = freeMarkerData>
<#macro rows list>
<#list list as r>
<tr><td>${r.time!""}</td><td>${(r.name!"")?html}</td><td>${(r.interface!"")?html}</td><td>${(r.service!"")?html}</td>
<td>${(r.isSuccess == "true")?string("成功", "失败")}</td>
<td><#if r.info?is_sequence><#list r.info as i>${i?html}<br/></#list><#else>${(r.info!"")?html}</#if></td></tr>
</#list>
</#macro>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>配置升级日志</title></head>
<body>
<table border="1">
<tr><th>时间</th><th>文件</th><th>接口</th><th>服务</th><th>结果</th><th>信息</th></tr>
<@rows d.baseConfigLog/>
<@rows d.interfacesConfigLog/>
</table>
</body>
</html>
