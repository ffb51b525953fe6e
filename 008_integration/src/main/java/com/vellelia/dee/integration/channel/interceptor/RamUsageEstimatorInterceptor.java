/*
 * Records which transformers handle payloads above a configured warning size. For a DeeChannel
 * whose properties object holds dee_om_OverSettingSize, preSend estimates the payload's size. When
 * the size exceeds warningValue, the transformer name and size are appended to the
 * dee_om_OverSettingSize_data list in that properties object. checkExist keeps each name to one
 * record, and null or service-check payloads are not measured.
 */
package com.vellelia.dee.integration.channel.interceptor;

import com.vellelia.dee.integration.channel.DeeChannel;
import com.vellelia.dee.integration.channel.DeeNormolChannel;
import com.vellelia.dee.integration.util.RamUsageEstimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

public class RamUsageEstimatorInterceptor implements ChannelInterceptor {

	@Override
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		if (channel instanceof DeeChannel)  {
			if(((DeeChannel) channel).getPropertiesObject().getPropertie("dee_om_OverSettingSize")!=null&& message.getPayload() !=null 
					&& !"vellelia_dee_serviceCheck_test".equals(message.getPayload())
					&& !"vellelia_dee_serviceCheck_test_return".equals(message.getPayload()))  {
				List<Map<String,Object>> overSizeData=(List<Map<String, Object>>) ((DeeChannel) channel).getPropertiesObject().getPropertie("dee_om_OverSettingSize_data");
				String transformerName = ((String) ((DeeNormolChannel) channel).getProperties().get("Transformer_Name"));
				// A name containing "_bokedee_" is recorded by one half: the part before the
				// marker without error info, the part after it with error info. E.g. "A_bokedee_B"
				// records "A" or "B".
				String recordName = transformerName != null && transformerName.contains("_bokedee_")
						? (message.getHeaders().get("bokedee_error_info") == null
								? transformerName.split("_bokedee_")[0]
								: transformerName.split("_bokedee_")[1])
						: transformerName;
				
				// A name already in the list is not measured again, so only the first oversized
				// payload per name is recorded.
				if (overSizeData==null||(overSizeData != null && !checkExist(overSizeData,recordName))) {
					// warningValue must be an Integer in the setting map; the test is strictly
					// greater, so a payload of exactly warningValue is not recorded.
					int warningValue=(Integer) ((Map<String,Object>)((DeeChannel) channel).getPropertiesObject().getPropertie("dee_om_OverSettingSize")).get("warningValue");
					
					long payloadRamUsageEstimator=RamUsageEstimator.sizeOf((Object) message.getPayload());
					
					if (payloadRamUsageEstimator>warningValue) {
						if (overSizeData==null) {
							((DeeChannel) channel).getPropertiesObject().setPropertie("dee_om_OverSettingSize_data", new ArrayList<Map<String,Object>>());
						}
						Map<String,Object> temp=new HashMap<>();
						temp.put("Transformer_Name", recordName);
						temp.put("payloadRamUsageEstimator", payloadRamUsageEstimator);
						((List<Map<String,Object>>)((DeeChannel) channel).getPropertiesObject().getPropertie("dee_om_OverSettingSize_data")).add(temp);
					}
					
				}
			}
		}
		
		return message;
	}
	/**
	 * The check compares the name to be recorded with the names already recorded.
	 */
	private boolean checkExist(List<Map<String,Object>> data ,String transformerName) {
		// Returns on the first matching name; an empty list gives false.
		for(int i=0;i<data.size();i++) {
			if (data.get(i).get("Transformer_Name").equals(transformerName)) {
				return true;
			}
		}
		return false;
	}
}
