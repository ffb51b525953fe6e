/*
 * Polls an exchange center for events one at a time for as long as this schedule's runtime info
 * reports it as started. Each event is handed synchronously to a Mule endpoint inside the folder
 * context named by interfaceName. The event is confirmed back to the exchange center only when the
 * Mule reply carries no exception payload and its payload reads "sucess", ignoring case. Config
 * values and the receive and confirm URLs are worked out once before the loop. An empty queue
 * makes the loop sleep 30 seconds, and any exception is printed before polling resumes. _cancel
 * does nothing and returns null.
 */
package com.vellelia.dee.timing.jobs;

import com.vellelia.dee.api.DefaultBokeDeeClient;
import com.vellelia.dee.api.domain.ReceivePackage;
import com.vellelia.dee.request.ComfirmRequest;
import com.vellelia.dee.request.ReceivePackageRequest;
import com.vellelia.dee.response.ComfirmResponse;
import com.vellelia.dee.response.ReceivePackageResponse;
import com.vellelia.dee.timing.AbstractStatefulJobProgram;
import com.vellelia.dee.timing.IJobContext;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeInfo;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeManage;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;

/**
 * 有状态主动取值任务
 */
public class ActiveDispatchExCenterMsgOneByOneStatefulJob extends AbstractStatefulJobProgram {

	@Override
	public Object _cancel(IJobContext context) {
		return null;
	}

	@Override
	public Object _execute(IJobContext context) {
		
		ScheduleRuntimeInfo sri = ScheduleRuntimeManage.getInstance().getScheduleMi(context.getScheduleName());
		//操作
		String source = null;
		String actionType = null;
		String appSecret = null;
		String exchangeCenterUrl = null;
		String interfaceName = null;
		String vmUrl = null;
		source = (String)context.getConfig().get("source");
		actionType = (String)context.getConfig().get("actionType");
		appSecret = (String)context.getConfig().get("appSecret");
		exchangeCenterUrl = (String)context.getConfig().get("exchangeCenterUrl");
		interfaceName = (String)context.getConfig().get("interfaceName");
		vmUrl = (String)context.getConfig().get("vmUrl");
		
		String exchangeCenterReceiveUrl = null;
		String exchangeCenterComfirmUrl = null;
		// Exactly one slash goes between the base and the servlet path, so a base "x" and a base
		// "x/" both give "x/servlet/ExchangeReceiveEventDataServlet".
		if(exchangeCenterUrl.endsWith("/")){
			exchangeCenterReceiveUrl = new StringBuilder(exchangeCenterUrl).append("servlet/ExchangeReceiveEventDataServlet").toString();
			exchangeCenterComfirmUrl = new StringBuilder(exchangeCenterUrl).append("servlet/ExchangeConfirmEventDataServlet").toString();
		}else{
			exchangeCenterReceiveUrl = new StringBuilder(exchangeCenterUrl).append("/servlet/ExchangeReceiveEventDataServlet").toString();
			exchangeCenterComfirmUrl = new StringBuilder(exchangeCenterUrl).append("/servlet/ExchangeConfirmEventDataServlet").toString();
		}
		
        // The flag is checked again on every pass, so stopping the schedule ends the job only
        // after the current pass, including any 30-second sleep. Until then this call holds its
        // thread.
        while(sri.isStarted()){
        	//接收客户端
        	DefaultBokeDeeClient receiveClient = new DefaultBokeDeeClient(exchangeCenterReceiveUrl, appSecret);
        	//确认客户端
			DefaultBokeDeeClient comfirmClient = new DefaultBokeDeeClient(exchangeCenterComfirmUrl, appSecret);
			ReceivePackageRequest request = new  ReceivePackageRequest();
			request.setActionType(actionType);
            request.setSource(source);
            // Asking for at most one package keeps receive, dispatch and confirm tied to a single
            // event per pass.
            request.setMaxReceive(1);
            
            try {
				// A non-null msg marks a server-side error. That branch does nothing, so the loop
				// polls again at once.
				ReceivePackageResponse receiveResponse = receiveClient.execute(request);
				//服务器端异常
				if(receiveResponse.getMsg()!=null){
				}else{//服务器端未出现异常
					//没有数据
					if(receiveResponse.getReceivePackages()==null || receiveResponse.getReceivePackages().isEmpty()){
						// An interrupt during this sleep is caught by the handler below, and the
						// loop keeps running while the schedule is started.
						Thread.sleep(30000L);
					}else{
							// Because maxReceive is 1, only the first package is used.
							ReceivePackage rp = receiveResponse.getReceivePackages().get(0);
							
							// The context is looked up by interfaceName for each event. send waits
							// for the flow's reply before the confirm decision is made.
							MuleContext muleContext = ScheduleRuntimeManage.getInstance().getFolderContextMap().get(interfaceName);
							//创建消息
							MuleMessage mm = new DefaultMuleMessage(rp, muleContext);
							//发送信息，远程调用
							MuleMessage muleReturnMessage = muleContext.getClient().send(vmUrl, mm);
							
							//未出现异常
							if(muleReturnMessage.getExceptionPayload()==null){
								//处理逻辑 成功返回字符串 "sucess"
								if ("sucess".equalsIgnoreCase(muleReturnMessage.getPayload().toString())) {
									//交换中心确认
									ComfirmRequest comfirmRequest = new ComfirmRequest();
									comfirmRequest.setSource(source);
									// Only this event's ID is confirmed, and only after the flow
									// has reported success. An event whose dispatch failed is
									// never acknowledged here.
									comfirmRequest.setEventIDs(new String[]{rp.getEventID()});
									ComfirmResponse comfirmResponse = comfirmClient.execute(comfirmRequest);
									boolean bl = comfirmResponse.getIsSucess();
								}
							}else{
								//处理逻辑 失败，留待下次处理
								
							}
					}
				}
			} catch (Exception e) {
				// Exceptions from receive, dispatch or confirm all end here. They are printed, and
				// the next pass starts right away.
				e.printStackTrace();
				//捕获异常，暂时先打印到控制台上
			}
            
        }

		return null;
	}

}
