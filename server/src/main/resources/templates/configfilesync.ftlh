<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>配置文件同步</title></head>
<body>
<h3>配置文件同步 (websocket /configfilesync)</h3>
<p>发送执行端的接口列表 (JSON)；服务端回复 s (推送配置)、n (无需更新)、e (不允许同步)，通知更新时为 u。</p>
<textarea id="msg" rows="4" cols="80">[]</textarea><br>
<button onclick="ws.send(document.getElementById('msg').value)">发送</button>
<pre id="log"></pre>
<script>
var ws = new WebSocket(location.href.replace(/^http/, 'ws'));
function log(text) { document.getElementById('log').textContent += text + '\n'; }
ws.onopen = function () { log('open'); };
ws.onmessage = function (e) { log(e.data); };
ws.onclose = function () { log('closed'); };
</script>
</body>
</html>
