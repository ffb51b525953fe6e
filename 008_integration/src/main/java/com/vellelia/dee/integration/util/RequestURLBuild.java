/*
 * Builds the target URI for an HTTP request from a URL, a payload and a method name. For GET the
 * payload map becomes the query string; for any other method the URL is used unchanged.
 */
package com.vellelia.dee.integration.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public class RequestURLBuild {

	private static URI uri;
	
	/**
	 * 构建Http发送参数
	 * @param url 消息地址
	 * @param payload 消息体
	 * @param requestMethod 请求方式
	 * @return
	 */
	public static URI build(String url, Object payload, String requestMethod) throws URISyntaxException{
		URI uri;
		if ("GET".equals(requestMethod)) {
			if(payload instanceof Map){
				 // 每个参数值包装成列表，以构建MultiValueMap
			      for (String key : ((Map<String,Object>) payload).keySet()) {
			         List<Object> list = new ArrayList<Object>();
			         list.add(((Map<String,Object>) payload).get(key));
			         ((Map<String,Object>) payload).put(key, list);
			      }
				MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>((Map<String, List<String>>) payload);
				uri = UriComponentsBuilder.fromHttpUrl(url).queryParams(map).build().toUri();

			}else{
				// A GET with a null or non-Map payload fails here.
				throw new RuntimeException("Get方式构建url的payload类型必须是Map类型！");
			}
		}else{
			uri = new URI(url);
		}
		return uri;
	}
}
