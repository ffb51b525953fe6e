/*
 * Turns an incoming Mule HTTP payload into a value for the flow: an existing Map has its in-memory
 * stream entries read as text, a multipart stream becomes a Map of fields and uploaded temp files,
 * and anything else is read as a string. That string is optionally decoded. Then either its query
 * part after '?' is parsed into a Map, or, with no '?', it is parsed as key=value pairs,
 * deserialized with XStream, or passed through, as the toMap, xstream and decode flags choose.
 * Per-name converters can turn parsed string values into other types.
 */
package com.vellelia.exchange.transformer;

import ch.dvbern.lib.jampp.multipart.FileParameter;
import ch.dvbern.lib.jampp.multipart.LineInput;
import ch.dvbern.lib.jampp.multipart.MultipartParser;
import ch.dvbern.lib.jampp.multipart.StandardParameter;
import ch.dvbern.lib.jampp.multipart.StreamLineInput;

import com.vellelia.dee.mule.util.EnDeCodeUtil;
import com.vellelia.dee.mule.util.convert.IStringConverter;
import com.vellelia.himalaya.util.ObjectEncodingHelper;
import com.vellelia.himalaya.util.TextFileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.util.IOUtils;

public class HttpRequestToValue extends AbstractMessageTransformer {

	// String类型转换器
	private Map<String, IStringConverter> converters=new HashMap<String, IStringConverter>();

	// 消息编码，默认为UTF-8
	private String encoding = "UTF-8";
	// 是否将消息进行xstream反序列化
	private boolean xstream = true;
	// 是否将消息转成Map
	private boolean toMap = false;
	// 是否对消息进行解码
	private boolean decode = true;
	/**
	 * Appended to a file field's name to form the key for the uploaded file's original name; for
	 * example, field 'doc' gives key 'doc_FILENAME'.
	 */
	private final String fileNameSuffix = "_FILENAME";

	/**
	 * The encoding argument shadows the field: it is used to read Map stream entries and to decode
	 * the whole message, while multipart parsing and query-value decoding use the field. Returns
	 * the same message object, or throws a TransformerException.
	 */
	@Override
	public Object transformMessage(MuleMessage mm, String encoding) throws TransformerException {
		Object payload = mm.getPayload();
		if(payload instanceof Map){
			// Only ByteArrayInputStream values are rewritten as text; other values, such as File
			// entries, stay as they are. Putting new values under existing keys does not change
			// the key set being iterated.
			for(Iterator it = ((Map)payload).keySet().iterator();it.hasNext();){
				String name = (String) it.next();
				Object value = ((Map)payload).get(name);
				if (value instanceof ByteArrayInputStream) {
					try {
						value = TextFileUtil.readAsText((ByteArrayInputStream)value, encoding);
						((Map)payload).put(name, value);
					} catch (IOException e) {
						throw new TransformerException(
								MessageFactory.createStaticMessage(e.getMessage()), e);
					}
				}
			}
			return mm;
		}
		// A stream is consumed here; if it has no CRLF it comes back as a new ByteArrayInputStream
		// over the same bytes, so it can still be read as a string below.
		Object value = convertRequestToMap(mm.getPayload());
		if(value instanceof Map){
			mm.setPayload(value);
			return mm;
		}
		Object src = value;
		String message = convertRequestToString(src, encoding);
		// The '?' test runs on the undecoded message, while the extraction at the end runs on the
		// decoded one.
		if(extractRequestQuery(message) == null){
			try {
				if(decode){
					message = EnDeCodeUtil.decode(message, encoding);
				}
			} catch (Exception e) {
				throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
			}
			// toMap takes precedence over xstream; the whole message is then parsed as a
			// key=value&key1=value string.
			if(toMap){
				mm.setPayload(extractQueryValue(message));
				return mm;
			}
			if(xstream){
				mm.setPayload(ObjectEncodingHelper.fromXStream(message));
			}else{
				mm.setPayload(message);
			}
			return mm;
		}
		try {
			if(decode){
				message = EnDeCodeUtil.decode(message, encoding);
			}
		} catch (Exception e) {
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
		}
		// Everything after the first '?' is parsed, so 'path?a=1&b=2' gives the Map {a=1, b=2},
		// after any converters.
		mm.setPayload(extractQueryValue(extractRequestQuery(message)));
		return mm;
	}
	
	/**
	 * Reads the stream byte by byte into memory and always closes it. The text before the first
	 * CRLF is taken as the multipart boundary. Input with no CRLF is returned as bytes in a new
	 * stream, and non-stream input is returned unchanged. Any read or parse failure becomes a
	 * TransformerException.
	 */
	private Object convertRequestToMap(Object src)
			throws TransformerException {
		if(src instanceof InputStream){
			InputStream input = (InputStream)src;
			try {
				ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
				int ch;
				while ((ch = input.read()) != -1) {
					bytestream.write(ch);
				}
				byte[] data = bytestream.toByteArray();
				bytestream.close();
				String srcAsString = new String(data, encoding);
				int index = srcAsString.indexOf("\r\n");
				if (index == -1) {
					return new ByteArrayInputStream(data);
				}
				Map<String, Object> payload = new HashMap<String, Object>();
				String boundary = srcAsString.substring(0, index);
				LineInput lineInput = new StreamLineInput(new ByteArrayInputStream(data));
				MultipartParser parser = new MultipartParser(lineInput, boundary, getTempFolder());
				List parameters = parser.parse();
				for(Iterator it = parameters.iterator();it.hasNext();){
					Object o = it.next();
					if(o instanceof StandardParameter){
						StandardParameter sp = (StandardParameter)o;
						payload.put(sp.getName(), sp.getStringValue(encoding));
					}else if (o instanceof FileParameter) {
						FileParameter fp = (FileParameter)o;
						payload.put(fp.getName(), fp.getUploadedFile().getTemporaryFile());
						payload.put(fp.getName() + fileNameSuffix, fp.getUploadedFile().getFileName());
					}
				}
				return payload;
			} catch (Exception e) {
				throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
			}finally{
				IOUtils.closeQuietly(input);
			}
			
		}
		return src;
	}

	/**
	 * Uploads go to a directory named after this class's full name inside java.io.tmpdir. It is
	 * created with mkdir when absent, so only that one level is made.
	 */
	private static final File getTempFolder() {
		File tmp = new File(System.getProperty("java.io.tmpdir"), HttpRequestToValue.class.getName());
		if (!tmp.exists() || (tmp.exists() && tmp.isFile())) {
			tmp.mkdir();
		}
		return tmp;
	}
	
	/**
	 * Byte arrays use the given encoding, falling back to the platform default when it is null or
	 * unsupported. Streams are read with IOUtils.toString without an encoding and then closed.
	 * Other objects use toString.
	 */
	private String convertRequestToString(Object src, String encoding){
		String srcAsString = null;
		if(src instanceof byte[]){
			if (encoding != null) {
				try {
					srcAsString = new String((byte[]) src, encoding);
				} catch (UnsupportedEncodingException ex) {
					srcAsString = new String((byte[]) src);
				}
			} else {
				srcAsString = new String((byte[]) src);
			}
		} else if (src instanceof InputStream) {
			InputStream input = (InputStream)src;
			try{
				srcAsString = IOUtils.toString(input);
			}finally{
				IOUtils.closeQuietly(input);
			}
		} else {
			srcAsString = src.toString();
		}
		return srcAsString;
	}

	// 截取请求中'?'之后的查询串，没有'?'时返回null
	private String extractRequestQuery(String request) {
		String requestQuery  = null;
		if(request != null && request.length() > 0){
			if(request.indexOf('?')!= -1){
				// The query is trimmed, so trailing whitespace or a line break after the values is
				// dropped.
				requestQuery = request.substring(request.indexOf('?') + 1).trim();
			}
		}
		return requestQuery; 
	}

	 // 如：key=value&key1=value
	private Map extractQueryValue(String requestQuery) throws TransformerException { 
		Map<String, Object> payload  = new HashMap<String, Object>();
		if(requestQuery != null && requestQuery.length() > 0){
			// Pieces without '=' are skipped. A repeated key keeps its last value, because later
			// puts overwrite earlier ones.
			String[] queryArray = requestQuery.split("&");
			try {
				for (int i = 0; i < queryArray.length; i++) {
					int indexEqual = queryArray[i].indexOf("=");
					if (indexEqual == -1) {
						continue;
					}
					String key = queryArray[i].substring(0, indexEqual);
					// body参数的值为{key=value,...}格式
					if("body".equalsIgnoreCase(key)){
						// substring(5) skips the four letters of the key and its '='. Whatever
						// lies between the first '{' and the last '}' is split on commas, so
						// '{a=1, b=2}' yields a='1' and b='2'. An inner piece without '=', or a
						// value with no '}', makes substring throw, which is reported as a
						// TransformerException. Inner values are not decoded again, and a value
						// holding a comma is cut in two.
						String value = EnDeCodeUtil.decode(queryArray[i].substring(5), encoding);
						if(value != null){
							value = value.substring(value.indexOf("{") + 1 , value.lastIndexOf("}"));
							String[] splitValue = value.split(",");
							for(int j=0;j<splitValue.length;j++){
								int index = splitValue[j].indexOf("=");
								convert(splitValue[j].substring(0,index).trim(), splitValue[j].substring(index + 1).trim(), payload);
							}
						}
					}else{
						// Ordinary values are decoded with the field encoding, not the encoding
						// passed to transformMessage.
						convert(key, EnDeCodeUtil.decode(queryArray[i].substring(indexEqual + 1), encoding), payload);
					}
				}
			} catch (Exception e) {
				throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
			}
		}
		return payload;
	}
	
	@SuppressWarnings("unchecked")
	private void convert(String pram, String convertValue, Map payload){
		// Converters are looked up by exact parameter name. Without one the string is stored
		// unchanged; otherwise whatever the converter returns is stored.
		IStringConverter converter = converters.get(pram);
		if(converter == null){
			payload.put(pram, convertValue);
		}else{
			payload.put(pram, converter.convert(convertValue));
		}
	}

	public Map<String, IStringConverter> getConverters() {
		return converters;
	}

	public void setConverters(Map<String, IStringConverter> converters) {
		this.converters = converters;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isXstream() {
		return xstream;
	}

	public void setXstream(boolean xstream) {
		this.xstream = xstream;
	}

	public boolean isToMap() {
		return toMap;
	}

	public void setToMap(boolean toMap) {
		this.toMap = toMap;
	}

	public boolean isDecode() {
		return decode;
	}

	public void setDecode(boolean decode) {
		this.decode = decode;
	}
	
}
