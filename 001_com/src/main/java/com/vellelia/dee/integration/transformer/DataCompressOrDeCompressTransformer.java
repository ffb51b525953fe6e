/*
 * Compresses or decompresses the payload with CompressUtils, depending on the Boolean isCompress
 * property; unboxing means that property must be present. Compression first turns a byte array,
 * string, input stream or file into bytes, while decompression accepts only a byte array. In both
 * cases the bytes that CompressUtils returns become the result.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.web.util.CompressUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * @desc 压缩或者解压byte[],可压缩的类型包括byte[]、字符串、InputStream和File类型,返回压缩或者解压结果byte[]
 *
 */
public class DataCompressOrDeCompressTransformer  implements DeeTransformer{

	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties)
			throws Throwable {
		Object payload = message.getPayload();
		Object returnObject = null;		
		
		//是否压缩，false表示解压
		boolean isCompress = (Boolean)properties.get("isCompress");

		//压缩
		if(isCompress){
			byte[] payload_byte = null;
			
			if(payload instanceof byte[]){
				payload_byte = (byte[])payload;
			}else if(payload instanceof String){
				// getBytes() with no argument uses the platform default charset, so the compressed
				// bytes depend on the JVM's default encoding.
				payload_byte = ((String)payload).getBytes();
			}else if(payload instanceof InputStream){
				// Reads the stream to its end and closes it, so the caller's stream cannot be read
				// again afterwards.
				try(InputStream is = (InputStream)payload;){
					payload_byte = IOUtils.toByteArray(is); 
				}
			}else if(payload instanceof File){
				payload_byte = FileUtils.readFileToByteArray((File)payload);
			}else{
				throw new RuntimeException("暂不支持["+payload.getClass().getName()+"]类型数据压缩!");
			}
				
			returnObject = CompressUtils.compress(payload_byte);
		//解压缩，只支持bytes[]类型的
		}else{
			if(!(payload instanceof byte[])){
				// Non-byte payloads are rejected here before CompressUtils is called.
				throw new RuntimeException("暂只支持byte[]类型数据解压");
			}
			
			returnObject = CompressUtils.decompress((byte[])payload);
		}
		
		return returnObject;
	}
	
}
