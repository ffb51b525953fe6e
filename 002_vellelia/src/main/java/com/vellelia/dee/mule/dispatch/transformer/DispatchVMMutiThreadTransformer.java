/*
 * Sends the payload to vmUrl using the Mule context registered under interfaceName in
 * MuleExtManage's folder-context map. A List payload is split, and each element is sent from its
 * own task on the injected TaskExecutor; that task only logs the reply. A non-list payload is sent
 * synchronously on the calling thread, and its reply is logged. useList wraps each item in a
 * one-element list before sending. The incoming message is returned, not any VM reply.
 */
package com.vellelia.dee.mule.dispatch.transformer;

import com.vellelia.dee.mule.util.MuleExtManage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;
import org.springframework.core.task.TaskExecutor;

@SuppressWarnings({"rawtypes"})
public class DispatchVMMutiThreadTransformer extends AbstractMessageTransformer {
	protected transient Log logger = LogFactory.getLog(getClass());

	private String vmUrl;

	private String interfaceName;

	private Boolean useList = true;

	// Must be set before a List payload arrives, since each element becomes one submitted task.
	private TaskExecutor taskExecutor;

	public Object transformMessage(MuleMessage message, String encoding) throws TransformerException {
		if (message.getPayload() instanceof NullPayload) {
			throw new TransformerException(
					MessageFactory.createStaticMessage((new StringBuilder()).append("当前transformer[").append(getName())
							.append("] 不支持数据类型为[").append(NullPayload.class.getName()).append("]的数据").toString()));
		}

		List resultList = new ArrayList();
		try {
			// Declared final so the tasks below can capture it. It is looked up once per call and
			// shared by every task from that call.
			final MuleContext muleFolderContext = (MuleContext) MuleExtManage.getInstance().getFolderContextMap()
					.get(this.interfaceName);

			if (message.getPayload() instanceof List) {
				List payload = (List) message.getPayload();
				// Example: payload [a, b] with useList true submits two tasks that send [a] and
				// [b]; the order in which they run depends on the executor.
				for (int i = 0; i < payload.size(); i++) {
					if (useList) {
						List list = new ArrayList();
						list.add(payload.get(i));

						// Built before submission and captured as final, so each task sends
						// exactly its own element while the loop moves on.
						final MuleMessage mm = new DefaultMuleMessage(list, muleFolderContext);
						this.taskExecutor.execute(new Runnable() {
							public void run() {
								MuleMessage muleReturnMessage;
								try {
									muleReturnMessage = muleFolderContext.getClient().send(vmUrl, mm);

									if ((muleReturnMessage != null) && (muleReturnMessage.getPayload() != null)) {
										logger.info("Invoke Vm service return value = " + muleReturnMessage.getPayload());
										System.out.println(
												"Invoke Vm service return value = " + muleReturnMessage.getPayload());
									}
								} catch (MuleException e) {
									logger.error(e);
								}
							}

						});
					} else {
						// With useList false, the element itself becomes the message payload.
						final MuleMessage mm = new DefaultMuleMessage(payload.get(i), muleFolderContext);
						this.taskExecutor.execute(new Runnable() {
							public void run() {
								MuleMessage muleReturnMessage;
								try {
									muleReturnMessage = muleFolderContext.getClient().send(vmUrl, mm);
									if ((muleReturnMessage != null) && (muleReturnMessage.getPayload() != null)) {
										logger.info("Invoke Vm service return value = " + muleReturnMessage.getPayload());
										System.out.println(
												"Invoke Vm service return value = " + muleReturnMessage.getPayload());
									}
								} catch (MuleException e) {
									logger.error(e);
								}
							}

						});
					}

				}
			} else if (useList) {
				List list = new ArrayList();
				list.add(message.getPayload());
				MuleMessage mm = new DefaultMuleMessage(list, muleFolderContext);
				MuleMessage muleReturnMessage = muleFolderContext.getClient().send(this.vmUrl, mm);

				resultList.add(muleReturnMessage.getPayload());
				logger.info("Invoke Vm service return value = " + muleReturnMessage.getPayload());
				System.out.println("Invoke Vm service return value = " + muleReturnMessage.getPayload());
			} else {
				MuleMessage mm = new DefaultMuleMessage(message.getPayload(), muleFolderContext);
				MuleMessage muleReturnMessage = muleFolderContext.getClient().send(this.vmUrl, mm);
				resultList.add(muleReturnMessage.getPayload());
				logger.info("Invoke Vm service return value = " + muleReturnMessage.getPayload());
				System.out.println("Invoke Vm service return value = " + muleReturnMessage.getPayload());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
		}
		return message;
	}

	public Boolean getUseList() {
		return useList;
	}

	public void setUseList(Boolean useList) {
		this.useList = useList;
	}

	public String getVmUrl() {
		return vmUrl;
	}

	public void setVmUrl(String vmUrl) {
		this.vmUrl = vmUrl;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public TaskExecutor getTaskExecutor() {
		return taskExecutor;
	}

	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

}
