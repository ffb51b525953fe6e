/*
 * Posts the message payload to a configured HTTP URL, encoding each item with
 * ObjectEncodingHelper.toXStream. A List payload is split, and each element is sent by its own
 * BokeDeePostThread submitted to the injected TaskExecutor. Any other payload is sent once on the
 * calling thread through BokeDeePost.invokeHttp. useList decides whether each item is wrapped in a
 * one-element list before encoding. The incoming message is returned unchanged, so replies from
 * the posts do not flow on.
 */
package com.vellelia.dee.mule.dispatch.transformer;

import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;
import org.springframework.core.task.TaskExecutor;

@SuppressWarnings({"rawtypes"})
public class DispatchHttpMutiThreadTransformer extends AbstractMessageTransformer {
	private String httpUrl;
	private Boolean useList = true;
	private TaskExecutor taskExecutor;

	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {
		// A NullPayload is rejected with a TransformerException whose text says this transformer
		// does not support data of that type.
		if (message.getPayload() instanceof NullPayload) {
			throw new TransformerException(
					MessageFactory.createStaticMessage((new StringBuilder()).append("当前transformer[").append(getName())
							.append("] 不支持数据类型为[").append(NullPayload.class.getName()).append("]的数据").toString()));
		}
		// taskExecutor must be set before a List payload arrives. For example, payload [a, b] with
		// useList true queues two posts whose bodies encode [a] and [b]. An empty list sends
		// nothing.
		if (message.getPayload() instanceof List) {
			List payload = (List) message.getPayload();
			for (int i = 0; i < payload.size(); i++) {
				if (useList) {
					List list = new ArrayList();
					list.add(payload.get(i));
					BokeDeePostThread t = new BokeDeePostThread();
					t.setUrl(this.httpUrl);
					t.setVo(ObjectEncodingHelper.toXStream((Serializable) list));
					this.taskExecutor.execute(t);
				} else {
					BokeDeePostThread t = new BokeDeePostThread();
					t.setUrl(this.httpUrl);
					t.setVo(ObjectEncodingHelper.toXStream((Serializable) payload.get(i)));
					this.taskExecutor.execute(t);
				}
			}
		} else {
			// A non-list payload is posted synchronously, so this call waits for the HTTP exchange
			// before returning.
			BokeDeePost bdp = new BokeDeePost();
			if (useList) {
				List list = new ArrayList();
				list.add(message.getPayload());
				bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) list));
			} else {
				bdp.invokeHttp(httpUrl, ObjectEncodingHelper.toXStream((Serializable) message.getPayload()));
			}
		}
		return message;
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}

	public Boolean getUseList() {
		return useList;
	}

	public void setUseList(Boolean useList) {
		this.useList = useList;
	}

	public TaskExecutor getTaskExecutor() {
		return taskExecutor;
	}

	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

}
