<#-- The file-import page of a VM service (fileUpload?action=detail|upload): the business fields,
     the file, and after an upload the flow's answer rows. -->
<#assign d = freeMarkerData>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${(d.serviceName!"")?html}</title>
<style>
.tabletd{padding:4px;border-bottom:1px solid #ddd;}
.tabletr{background:#f4f4f4;}
${d.css!""}
</style>
</head>
<body>
<h3>${(d.interfaceName!"")?html} / ${(d.serviceName!"")?html}</h3>
<form method="post" action="fileUpload?action=upload" enctype="multipart/form-data" onsubmit="return check(this)">
<input type="hidden" name="services" value="${(d.serviceId!"")?html}">
<table>
<#list d.datas![] as f>
<tr><td>${(f.displayName!f.key)?html}</td><td><input type="text" name="${f.key?html}"></td></tr>
</#list>
<tr><td>上传文件</td><td><input type="file" name="${(d.fileName!"file")?html}"<#if d.fileTypes??> accept="<#list d.fileTypes as t>.${t?html}<#if t_has_next>,</#if></#list>"</#if>></td></tr>
</table>
<input type="submit" value="上传">
</form>
<#if d.responseMessage??>
<table width="100%">${d.responseMessage}</table>
</#if>
<script>
var required = [<#list d.btlist![] as b>"${(b!"")?js_string}"<#if b_has_next>,</#if></#list>];
function check(form) {
	for (var i = 0; i < required.length; i += 2) {
		var e = form.elements[required[i]];
		if (e && !e.value) { alert(required[i + 1]); return false; }
	}
	return true;
}
</script>
</body>
</html>
