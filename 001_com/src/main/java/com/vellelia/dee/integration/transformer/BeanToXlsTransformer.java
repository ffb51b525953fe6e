/*
 * Fills a spreadsheet template with the payload using jXLS. The template property is opened as a
 * file path, the payload map supplies the template's beans, and the resulting workbook is written
 * to a byte array that is returned as the new payload.
 */
package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import net.sf.jxls.transformer.XLSTransformer;

/**
 * @desc 将Bean转成xls
 *
 */
public class BeanToXlsTransformer implements DeeTransformer{

	//xls转换
	private XLSTransformer  transformer = new XLSTransformer();
	
	@Override
	public Object execute(MessageProxy message, Map<String, Object> properties)
			throws Throwable {
		
		Object src = message.getPayload();
		String template = (String)properties.get("template");
		//目前只支持map
		Map beans = (Map)src;
		try(
			InputStream templateInputStream = new FileInputStream(template); // 读取自定义的模板文件
		)
		{ 
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transformXLS(templateInputStream, beans).write(out);
			
			return out.toByteArray();
		}
		catch(Exception e)
		{
			// Any failure while reading or transforming is rethrown wrapped in a RuntimeException,
			// after try-with-resources has closed the template stream.
			throw new RuntimeException(e);
		}
	}

}
