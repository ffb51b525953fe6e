/*
 * Every five minutes, removes login tokens whose account login time is more than 30 minutes old
 * from the TokenManager singleton's token map. Expired keys are collected in a first pass and
 * removed in a second.
 */
package com.vellelia.dee.integration.timingtask.taskjob;

import com.vellelia.dee.integration.timingtask.CycleEveryFiveMinutesTimingTask;
import com.vellelia.dee.web.account.Account;
import com.vellelia.dee.web.account.TokenManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Token生命周期监听器
 */
@Component
public class UserTokenCheck implements CycleEveryFiveMinutesTimingTask {
	protected Log logger = LogFactory.getLog(this.getClass());

	@Override
	public void run() {
		logger.debug("执行token超时筛查");
		long sc = System.currentTimeMillis();
		List<String> timeOutList = new ArrayList<String>();
		for (Iterator it = TokenManager.getInstance().getTokenMap().entrySet().iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry) it.next();
			Account account = (Account) me.getValue();
			long tokenTimes = account.getLoginTimes();
			// token超时时间为30min
			if ((sc - tokenTimes) > 30 * 60 * 1000) {
				timeOutList.add((String) me.getKey());
			}
		}
		// Removal happens after the loop, so the map is not changed while its entry iterator is
		// still in use.
		for (String token : timeOutList) {
			TokenManager.getInstance().getTokenMap().remove(token);
		}
		logger.debug("结束token超时筛查");
	}
}
