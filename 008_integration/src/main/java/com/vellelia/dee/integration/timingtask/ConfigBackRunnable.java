/*
 * Zips the deploy configuration root directory into a backup archive named after the current local
 * time to the second. Nothing happens if the root is missing, and any failure is only logged.
 */
package com.vellelia.dee.integration.timingtask;

import com.vellelia.dee.integration.util.ZipOperateUtil;
import com.vellelia.dee.web.deploy.constant.DeployConstant;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigBackRunnable implements Runnable {

	protected transient Log logger = LogFactory.getLog(getClass());

	@Override
	public void run() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		File file = new File(DeployConstant.DEE_DEPLOYCONFIG_ROOT);

		if (file.exists()) {
			// With second resolution, two runs within the same second target the same archive
			// name.
			String fileName = sdf.format(new Date());

			try {
				ZipOperateUtil.toZip(DeployConstant.DEE_DEPLOYCONFIG_ROOT,
						DeployConstant.DEPLOY_MAIN_CONFIGBACK_PATH + "/" + fileName + ".zip");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

	}

}
