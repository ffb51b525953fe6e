/*
 * Does the same as the non-stateful inbound job, but is built on the stateful job base. It reads
 * interfaceName and finds the folder's MuleContext, failing if the context is null or not started.
 * It then either posts "serviceName=<config value>" to an http vmUrl or sends a map with the start
 * time to the vmUrl endpoint. The reply, or the caught exception and the error flag, is returned
 * in a TimingTaskReturnMessage, so no exception leaves _execute.
 */
package com.vellelia.dee.timing.jobs;

import com.vellelia.dee.mule.dispatch.transformer.BokeDeePost;
import com.vellelia.dee.timing.AbstractStatefulJobProgram;
import com.vellelia.dee.timing.IJobContext;
import com.vellelia.dee.timing.TimingTaskReturnMessage;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeManage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;

/**
 * 监听vm入端服务
 */
public class InvokeVmInboundStatefulJob extends AbstractStatefulJobProgram {

	@Override
	public Object _cancel(IJobContext context) {
		return null;
	}

	@Override
	public Object _execute(IJobContext context) {
		String interfaceName = (String)context.getConfig().get("interfaceName");
		//获取对应的文件夹上下文
		MuleContext muleContext = ScheduleRuntimeManage.getInstance().getFolderContextMap().get(interfaceName);
		TimingTaskReturnMessage msg = new TimingTaskReturnMessage();
		try {
			//如果配置到引擎上下文不可用，则说明没有配置
			if (muleContext==null||!muleContext.isStarted()) {
				throw new Exception("\ufffd\u04ff\ufffd\u03b4\ufffd\ufffd\ufffd\ufffd");
			}
			
			String vmUrl = (String)context.getConfig().get("vmUrl");
			
			//跨组件转交，以http形式
			if(vmUrl.startsWith("http")){
				BokeDeePost bdp = new BokeDeePost();
				// The response text is wrapped as a Mule message so that both branches return the
				// same shape.
				String reps = bdp.invokeHttp(vmUrl, new StringBuilder("serviceName=").append(context.getConfig().get("serviceName")).toString());
				msg.setMuleContextIsError(false);
				MuleMessage muleReturnMessage = new DefaultMuleMessage(reps, muleContext);
				msg.setMuleReturnMessage(muleReturnMessage);
			}else{
				Map map = new HashMap();
				// The local send carries only startDateTime set to now.
				map.put("startDateTime", new Date());
				MuleMessage mm = new DefaultMuleMessage(map, muleContext);
				MuleMessage muleReturnMessage = muleContext.getClient().send(vmUrl, mm);
				msg.setMuleContextIsError(false);
				msg.setMuleReturnMessage(muleReturnMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The error flag and the exception together tell the caller the run failed.
			msg.setMuleContextIsError(true);
			msg.setException(e);
		}
		
		return msg;
	}

}
