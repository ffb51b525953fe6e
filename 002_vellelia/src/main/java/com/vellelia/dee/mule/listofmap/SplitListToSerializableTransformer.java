/*
 * Cuts a List payload into chunks of splitPerSize items and serializes each chunk with
 * ObjectEncodingHelper.toXStream. Each result is encoded to bytes and gzipped. The payload is then
 * replaced by a new list whose first element is the encoding name, followed by one compressed byte
 * array per chunk.
 */
package com.vellelia.dee.mule.listofmap;

import com.vellelia.himalaya.util.ObjectEncodingHelper;
import com.sun.istack.NotNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;
import org.mule.util.compression.GZipCompression;

/**
 * <b>SplitListToSerializableTransformer transformer</b>
 * <p>
 * 
 * 该transformer用于将一个List拆分成分段序列化为Stream的形式，然后将整个list放入一个新的List中，方便后续的发送操作<br>
 * </p>
 */
public class SplitListToSerializableTransformer extends AbstractMessageTransformer {

	/**
	 * This must be positive; zero makes the division below throw, which surfaces as a
	 * TransformerException.
	 */
	@NotNull
	private int splitPerSize;// 定义每次分割的大小
	private String encoding;

	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		if (null == message.getPayload() || message.getPayload() instanceof NullPayload) {
			return message;
		}
		List serList = new ArrayList();
		if (!(message.getPayload() instanceof List)) {
			throw new TransformerException(MessageFactory.createStaticMessage("当前Transformer只支持List数据类型，不支持" + message.getPayload().getClass()));
		}
		List msgList = (List) message.getPayload();
		List splitList = new ArrayList();
		// The configured encoding wins over the output encoding, and UTF-8 is used when neither is
		// set; it is stored as the first element of the result.
		String usedEncoding = "UTF-8";
		if (encoding != null) {
			usedEncoding = this.encoding;
		} else if (outputEncoding != null) {
			usedEncoding = outputEncoding;
		}
		int divResult;// 商
		int remainder;// 余数
		serList.add(usedEncoding);
		// 进行数据分段，先把数据分段完毕，方便算法控制
		try {
			// Example: 7 items with splitPerSize 3 give remainder 1 and divResult 3, so the chunks
			// hold 3, 3 and 1 items.
			remainder = msgList.size() % this.splitPerSize;
			divResult = msgList.size() / this.splitPerSize;
			if (remainder != 0) {
				divResult++;
			}
			for (int j = 0; j < divResult; j++) {
				int restSize = msgList.size();
				if (restSize <= this.splitPerSize) {
					for (int m = 0; m < restSize; m++) {
						// Items are taken from the front and removed from the payload list, which
						// is empty once all chunks are built.
						splitList.add(msgList.get(0));
						msgList.remove(0);
					}
				} else {
					for (int k = 0; k < this.splitPerSize; k++) {
						splitList.add(msgList.get(0));
						msgList.remove(0);
					}
				}
				String splitString = ObjectEncodingHelper.toXStream((Serializable) splitList);
				GZipCompression gzc = new GZipCompression();
				byte[] bytes = splitString.getBytes(usedEncoding);
				serList.add(gzc.compressByteArray(bytes));
				// The chunk list is reused, so it is cleared after each chunk is encoded.
				splitList.clear();
			}
		} catch (Exception e) {
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
		}
		message.setPayload(serList);
		return message;
	}

	@Override
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getSplitPerSize() {
		return splitPerSize;
	}

	public void setSplitPerSize(int splitPerSize) {
		this.splitPerSize = splitPerSize;
	}
}
