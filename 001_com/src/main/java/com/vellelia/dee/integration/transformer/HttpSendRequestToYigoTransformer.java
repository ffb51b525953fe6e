/*
 * Posts the message payload to a Yigo server as gzip-compressed, Base64-encoded JSON and returns
 * the data part of the JSON reply. execute serialises the payload, and compress gzips it. The
 * Base64 text is URL-encoded into the JsonString form field. sendHttpRequest then posts it, adding
 * any extra headers from the message's Yigo_Http_Header inbound property. Finally, checkRturnStr
 * returns the reply's data or reports its error.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.web.util.json.JSONUtil;
import com.vellelia.himalaya.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpSendRequestToYigoTransformer implements DeeTransformer {
	
	protected final Log logger = LogFactory.getLog(getClass());	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties) throws Throwable {
		
		String yigoUrl = (String)properties.get("yigoUrl");
		int connectTimeout = (int)properties.get("connectTimeout");
		int readTimeout = (int)properties.get("readTimeout");
		boolean isThrowException = (boolean)properties.get("isThrowException");
		// isInTransaction picks the transactionType parameter: true sends 0, false sends 1.
		boolean isInTransaction = (boolean)properties.get("isInTransaction");
		String encoding = (String)properties.get("encoding");
		

		Object payload = message.getPayload();
		String json = null;
		// Map payloads go out as a one-element JSON array and Strings are taken as JSON as they
		// are; other types, and a null payload, are rejected.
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
		
		// The JSON text is turned into bytes with the configured encoding before gzip, so that
		// charset also applies to the text once it is decompressed.
		byte[] cb = compress(json,encoding);
		
		String jsonString = "";
		
		try {
			// Base64 turns the gzip bytes into text, and URL-encoding keeps that text intact
			// inside the form body.
			jsonString = URLEncoder.encode(new String(Base64.encode(cb)),encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		Map httpHeaderMap = null;
		Object hh = message.getInboundProperty("Yigo_Http_Header");
		// Headers are taken only when the inbound property is a Map; any other value is ignored.
		if(hh instanceof Map){
			httpHeaderMap = (Map)hh;
		}
		
		String rsStr = sendHttpRequest(yigoUrl+"/servlet","service=DEE&transactionType="+(isInTransaction?0:1)+"&JsonString="+jsonString,encoding,readTimeout,connectTimeout,httpHeaderMap);
		logger.info("调用Yigo返回："+rsStr);
		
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
		
		// Failure only when success is present and its text is not "true", ignoring case.
		// Otherwise the data field is returned, or null if it is absent; when not throwing on
		// failure, the whole reply map is returned.
		if((rm.get("success") != null) && (!Boolean.valueOf(rm.get("success").toString()))){
			logger.error("调用Yigo异常返回："+rStr);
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
				throw new RuntimeException("调用Yigo出现异常：[error_code:"+code+";error_info:"+msg+"]");
			}
			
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
	private String sendHttpRequest(String postUrl,String datastr,String encoding,int readTimeout,int connectTimeout,Map httpHeaderMap){
		
		InputStream is = null;
		OutputStream os = null;
		PrintStream out = null;
		
		HttpURLConnection connection = null;
		
		try{
			URL urlo = new URL(postUrl);
			connection = (HttpURLConnection) urlo.openConnection();
			connection.setRequestProperty("User-Agent", "Vellelia http client/1.0");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset="+encoding);
			// Custom headers are set after the defaults, so an entry named User-Agent or
			// Content-Type replaces the default value. Null keys and values are sent as empty
			// strings.
			if((httpHeaderMap != null)&&(!httpHeaderMap.isEmpty())){
				Set<Map.Entry> s = httpHeaderMap.entrySet();
				for (Map.Entry me : s) {
					connection.setRequestProperty((me.getKey() != null?me.getKey().toString():""), (me.getValue() != null?me.getValue().toString():""));
				}
			}
			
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
			
			// A 500 body is read from the error stream so its JSON error can be checked; other
			// error codes make getInputStream throw, which is rethrown as a RuntimeException.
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

		// Decoding once after all reads keeps multi-byte characters that span the 1024-byte buffer
		// boundary intact.
		String data= baos.toString(encoding);
		return data;
	}
	
	private byte[] compress(String source,String encoding){
		
		// A null source gives null rather than an empty gzip stream.
		if(source == null){
			return null;
		}
		
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		GZIPOutputStream gos = null;
		
		try {
			bais = new ByteArrayInputStream(source.getBytes(encoding));
			baos = new ByteArrayOutputStream();
			gos = new GZIPOutputStream(baos);

			// read data from the buffer 
			byte[] data = new byte[1024]; 
			int count; 
			while ((count = bais.read(data, 0, 1024)) != -1) { 
			     gos.write(data, 0, count); 
			} 
            // finish writes the gzip trailer into baos. Without it, toByteArray would return an
            // incomplete stream that cannot be decompressed.
            gos.finish();
			gos.flush();

			byte[] rsbytes =  baos.toByteArray();
			baos.flush();
			return rsbytes;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally{
			// Streams are closed in reverse order of creation, and any failure is ignored, so
			// cleanup does not replace the returned bytes or an exception from the try block.
			if(gos!=null){ //关闭数据流
				try {
					gos.close();
				} catch (Exception e) {
					
				}
			}
			if(baos != null){
				try {
					baos.close();
				} catch (Exception e) {
					
				}
			}
			if(bais != null){
				try {
					bais.close();
				} catch (IOException e) {
				}
			}
		}
	}
	

}
