/*
 * Sends the message payload as JSON to an ERP service in an HTTP form POST and returns the data
 * part of its JSON reply. execute serialises the payload and wraps it, together with the operation
 * and form key, in an envelope. It URL-encodes that envelope and hands it to sendHttpRequest.
 * checkRturnStr then reads the reply string and, according to isThrowException, either returns its
 * data field or reports its error.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpSendRequestToERPTransformer implements DeeTransformer {
	
	protected final Log logger = LogFactory.getLog(getClass());	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		
		String erpUrl = (String)properties.get("erpUrl");
		// Timeouts are unboxed from Integer properties and passed to HttpURLConnection as
		// milliseconds, where 0 means waiting without limit.
		int connectTimeout = (int)properties.get("connectTimeout");
		int readTimeout = (int)properties.get("readTimeout");
		String operation = (String)properties.get("operation");
		String formKey = (String)properties.get("formKey");
		String encoding = (String)properties.get("encoding");
		boolean isThrowException = (boolean)properties.get("isThrowException");
		Object serviceTest = properties.get("serviceTest");

		Object payload = message.getPayload();
		String json = null;
		// A single Map is wrapped in a one-element list, so object payloads always go out as a
		// JSON array. A String is sent as it is, and any other type, a null payload included, is
		// rejected.
		if(payload instanceof Map){
			List l = new ArrayList();
			l.add(payload);
			json = JSONUtil.toJson(l);
		}else if(payload instanceof List){
			json = JSONUtil.toJson(payload);
		}else if(payload instanceof String){
			json = (String)payload;
		}else{
			throw new RuntimeException("传入的数据类型不支持!");
		}
		
		
		String jsonString = "";
		
		try {
			Map<String,String> m = new HashMap<String,String>();
			m.put("Service_JSONObject",json);
			m.put("Service_Operation",operation);
			m.put("Service_FormKey",formKey);
			// Any non-null serviceTest value, even Boolean false, sends "true"; only a missing
			// property sends "false".
			m.put("Service_Test",serviceTest == null?"false":"true");

			// The whole envelope is URL-encoded because it travels as the value of the paras form
			// field.
			jsonString = URLEncoder.encode(JSONUtil.toJson(m),encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		String rsStr = sendHttpRequest(erpUrl+"/servlet","cmd=InvokeExtService2&service=InvokeUnsafeService&extSvrName=ERPWebService&paras="+jsonString,encoding,readTimeout,connectTimeout);
		logger.info("调用ERP返回："+rsStr);
		
		/*
		{ 'success': true, 
		  'data': { ... },
		  'error': { 'error_code':'...', 'error_info':'...'}  
		}
		 */
		
		return checkRturnStr(rsStr,isThrowException);
	}
	
	@SuppressWarnings("rawtypes")
	private Object checkRturnStr(String rStr,boolean isThrowException){
		
		Map rm = JSONUtil.fromJsonToMap(rStr);
		
		// Failure is reported only when success is present and its text is not "true", ignoring
		// case. A reply without success counts as a success and yields its data field, or null if
		// there is none.
		if((rm.get("success") != null) && (!Boolean.valueOf(rm.get("success").toString()))){
			logger.error("调用ERP异常返回："+rStr);
			Map em = (Map)rm.get("error");
			String code = "";
			if(em.get("error_code") != null ){
				code = em.get("error_code").toString();
			}
			String msg = "";
			if(em.get("error_info") != null){
				msg = em.get("error_info").toString();
			}
			if(isThrowException){
				throw new RuntimeException("调用ERP出现异常：[error_code:"+code+";error_info:"+msg+"]");
			}
			
			// When not throwing, the full reply map is returned, error entry included, instead of
			// the data field.
			return rm;
		}else{
			Object data = rm.get("data");
			return data;
		}
	}
	
	/**
	 * 发送Http Post 请求，并返回相应的字符串
	 * @param postUrl
	 * @param datastr
	 * @param encoding
	 * @return
	 */
	private String sendHttpRequest(String postUrl,String datastr,String encoding,int readTimeout,int connectTimeout){
		
		InputStream is = null;
		OutputStream os = null;
		PrintStream out = null;
		
		HttpURLConnection connection = null;
		
		try{
			URL urlo = new URL(postUrl);
			connection = (HttpURLConnection) urlo.openConnection();
			connection.setRequestProperty("User-Agent", "Vellelia http client/1.0");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset="+encoding);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setReadTimeout(readTimeout);
			connection.setConnectTimeout(connectTimeout);
			connection.connect();
			os = connection.getOutputStream();
			out = new PrintStream(os,false,encoding);
			out.print(datastr);
			out.flush();
			
			// For a 500 reply the body is read from the error stream, so the service's JSON error
			// can still be parsed. For other error codes getInputStream throws, and that exception
			// comes out wrapped in a RuntimeException.
			if(connection.getResponseCode()==500){
				is = connection.getErrorStream();
			}else{
				is = connection.getInputStream();
			}
			return is2str(is,encoding);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		finally{
			// Each close is tried on its own and its failure ignored, so one failed close does not
			// skip the rest or replace an exception from the try block.
			if(is!=null){
				try{
					is.close();
				}catch(Exception e){
					
				}
			}
			if(os!=null){
				try{
					os.close();
				}catch(Exception e){
					
				}
			}
			if(out!=null){
				try{
					out.close();
				}catch(Exception e){
					
				}
			}
			if(connection !=null){
				try{
					connection.disconnect();
				}catch(Exception e){
					
				}
					
			}
		}
	}
	
	private String is2str(InputStream is,String encoding) throws Exception{
		byte[] buf=new byte[1024];  
		ByteArrayOutputStream baos=new ByteArrayOutputStream();    
		  
		int i;  
		while((i=is.read(buf))!=-1){    
			baos.write(buf,0,i);  
		}  

		// The bytes are gathered first and decoded once, so a multi-byte character split across
		// two 1024-byte reads still decodes correctly.
		String data= baos.toString(encoding);
		return data;
	}
	
}
