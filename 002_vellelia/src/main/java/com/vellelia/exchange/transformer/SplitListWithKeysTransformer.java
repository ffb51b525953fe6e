/*
 * Groups a List of maps by the values of the configured `splitKeys`. Each group key is itself a
 * map of those key names to the row's values, and each group value is the list of rows sharing
 * them. Every row is first stamped with the message's unique id under `uuid`. Groups can then be
 * cut into sublists by `maxSize` and by runs of equal `subSplitKeys` values. If `masterSubKey` is
 * set, each key map becomes a record holding its rows under that name. A Map payload is grouped as
 * a single row, without the uuid, cutting or master step; any other payload type is left as is.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.himalaya.util.id.IIdentifierGenerator;
import com.vellelia.himalaya.util.id.UUIDHexGenerator;
import com.sun.istack.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.UnsupportedDataTypeException;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * 输入message形式为list：[{"kh":"01","skd":"a","s1":"s1"},{"kh":"01","skd":"a","s1":"s2"},{"kh":"02","skd":"b","s1":"s3"}]
 * 将Message转化为list:[{"msgid":"88763006-B659-11E3-8CB5-0242C0A85505","cjrq":"20140218","sj":"1","mx":[{"kh":"01","skd":"a","s1":"s1"},{"kh":"01","skd":"a","s1":"s2"}]},{"msgid":"88763006-B659-11E3-8CB5-0242C0A85505","cjrq":"20140218","sj":"2","mx":[{"kh":"02","skd":"b","s1":"s3"}]}]
 * 
 * 输入message，如果是Map格式，按splitKeys分组后直接存入payload（不做切割和masterSubKey处理）
 * 
 * maxSize针对每个元素取个数.
 * 
 * 
 */

public class SplitListWithKeysTransformer extends AbstractMessageTransformer {

	// 列如splitKeys=[kh],输入为：[kh:01,skd:a,s1:s1],[kh:01,skd:a,s1:s2]; 则输出splitedMessage={{kh:01}=[[kh:01,skd:a,s1:s1],
	// [kh:01,skd:a,s1:s2]]}
	@NotNull
	private List splitKeys;

	/**
	 * Maximum number of rows per sublist when cutting groups; null or zero or less disables
	 * length-based cutting.
	 */
	private Integer maxSize;
	private List subSplitKeys; // 用于分割split中的list.

	//列如masterSubKey=mx:,转换后的Map格式如下：{"msgid":"88763006-B659-11E3-8CB5-0242C0A85505","cjrq":"20140218","sj":"1","mx":[{"kh":"01","skd":"a","s1":"s1"},{"kh":"01","skd":"a","s1":"s2"}]}
	private String masterSubKey;

	// splitKeys is a config parameter, but not necessarily
	// 返回值：[{"msgid":"88763006-B659-11E3-8CB5-0242C0A85505","cjrq":"20140218","sj":"1","mx":[{"kh":"01","skd":"a","s1":"s1"},{"kh":"01","skd":"a","s1":"s2"}]},{"msgid":"88763006-B659-11E3-8CB5-0242C0A85505","cjrq":"20140218","sj":"2","mx":[{"kh":"02","skd":"b","s1":"s3"}]}]
	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		// Without split keys the message is returned untouched, whatever its payload.
		if (splitKeys == null)
			return message;
		Object messagePayload = message.getPayload();
		Map newPayLoad = new HashMap();

		// Get uuid and accessable to subSplit list. 
		String uniqueId = null;
		// The same id is shared by every row of this message, so all groups from one message carry
		// one `uuid`.
		if (message.getUniqueId() != null) {
			uniqueId = message.getUniqueId();
		} else { // Generate unique id if message id is null.
			IIdentifierGenerator idg = new UUIDHexGenerator();
			uniqueId = idg.generate().toString();
		}

		if (messagePayload instanceof List) {
			List messageList = (List) messagePayload;

			for (int i = 0; i < messageList.size(); i++) {
				if (messageList.get(i) instanceof Map) {
					Map splitMessage = (Map) messageList.get(i);
					// Add uuid key to the detail list
					splitMessage.put("uuid", uniqueId);
					addToSplitMap(splitMessage, newPayLoad);
				} else {
					// A single non-Map element aborts the whole transformation; rows already
					// stamped keep their `uuid`.
					throw new TransformerException(MessageFactory.createStaticMessage("transformer 消息类型不正确"), new UnsupportedDataTypeException());
				}
			}

			// 进行切割
			if ((maxSize != null && maxSize > 0) || (subSplitKeys!= null && subSplitKeys.size()>0)) {
				splitMap(newPayLoad);
			}
			
			// Add master and subkeys into payloadList.
			if (masterSubKey != null) {
				// Output is then a List of records instead of a Map from key maps to rows.
				message.setPayload(addMasterSub(newPayLoad));
			} else {
				message.setPayload(newPayLoad);
			}
		} else if (messagePayload instanceof Map) {
			addToSplitMap((Map) messagePayload, newPayLoad);
			message.setPayload(newPayLoad);
		}
		return message;
	}

	/**
	 * Set sublist into master.
	 * @param newPayLoad
	 * @return sublist into master.
	 */
	private List<Map> addMasterSub(Map newPayLoad) {
		// The key map itself becomes the output record. With key {kh=01} and masterSubKey mx, the
		// record is {kh=01, mx=[rows]}, and any extra fields present in the key map stay
		// alongside.
		List<Map> newListMsg = new ArrayList<Map>();
		Iterator it = newPayLoad.keySet().iterator();
		while (it.hasNext()) {
			Map key = (Map) it.next();
			key.put(masterSubKey, newPayLoad.get(key));
			newListMsg.add(key);
		}
		return newListMsg;
	}

	/**
	 * 根据splitKeys 加入switch map中。
	 * 
	 * @param splitMessage
	 * @param newPayLoad
	 */
	private void addToSplitMap(Map splitMessage, Map newPayLoad) {
		// A row missing a split key contributes a null value, so rows without that key group
		// together under it.
		Map keys = new HashMap();
		for (int j = 0; j < this.splitKeys.size(); j++) {
			keys.put(this.splitKeys.get(j), splitMessage.get(this.splitKeys.get(j)));
		} // switch map is built. For instance,
			// action=split key={kh=a, dd=d}

		List splitedMessages = (List) newPayLoad.get(keys);
		if (splitedMessages == null) { // New list is not exist.
			List list = new ArrayList();
			list.add(splitMessage);
			newPayLoad.put(keys, list); // Add switch map into sublist.
		} else { // New list exists.
			((List) newPayLoad.get(keys)).add(splitMessage); // Add into exist
																// list.
		}
	}

	/**
	 * 用于满足按照指定长度进行切割。
	 * 
	 * @param newPayLoad
	 */
	private void splitMap(Map newPayLoad) {
		// Each group's list of rows is replaced in place by a list of sublists.
		Iterator it = newPayLoad.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			List<Map> value = (List) newPayLoad.get(key);

			List<List<Map>> newValue = new ArrayList();
			List<Map> splitValue = null;

			Object currentValue[] = null;
			Object lastValue[] = null;

			for (int i = 0; i < value.size(); i++) {
				// The value -1 marks that no length limit is active.
				int mod = -1;

				if ((null != maxSize) && (maxSize > 0)) {
					mod = i % maxSize;
				}

				if (subSplitKeys != null && subSplitKeys.size() > 0) {
					currentValue = new Object[subSplitKeys.size()];
					for (int j = 0; j < subSplitKeys.size(); j++) {
						// The sub-split values are read position by position, so rows compare
						// equal only when every listed field matches.
						currentValue[j] = value.get(i).get(subSplitKeys.get(j));
					}
				}
				// 当设置了固定条数，mod为0时，重新new splitValue
				// 当在固定条数前跟distinct同时用，当subSplitKeys不同时，重新new splitValue
				if (((mod == -1) || (mod > 0)) && (Arrays.equals(currentValue, lastValue))) {
					splitValue.add(value.get(i));
				} else {
					if (splitValue != null) {
						newValue.add(splitValue);
					}

					splitValue = new ArrayList();
					splitValue.add(value.get(i));
				}
				lastValue = currentValue;
			}

			// The last open sublist is only added here, after the loop ends.
			if (splitValue != null && !splitValue.isEmpty()) {
				newValue.add(splitValue);
			}

			// 覆盖原有数据
			newPayLoad.put(key, newValue);
		}

	}

	public List getSplitKeys() {
		return splitKeys;
	}

	public void setSplitKeys(List splitKeys) {
		this.splitKeys = splitKeys;
	}

	/**
	 * The Integer field is unboxed on return.
	 */
	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public String getMasterSubKey() {
		return masterSubKey;
	}

	public void setMasterSubKey(String masterSubKey) {
		this.masterSubKey = masterSubKey;
	}

	public List getSubSplitKeys() {
		return subSplitKeys;
	}

	public void setSubSplitKeys(List subSplitKeys) {
		this.subSplitKeys = subSplitKeys;
	}

}
