/*
 * Builds an encrypted description of this deployment: service and interface counts from the data
 * access object, the local host address and name, the port and the context path.
 */
package com.vellelia.dee.web.util;

import com.vellelia.dee.security.BokeDeeDesEncryptogram;
import com.vellelia.dee.web.data.access.IDeployDataAccess;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * 创建授权信息的源字符串
 *
 */
public class LicInfoSourceCreate {

	private IDeployDataAccess deployDataAccess;

	private static LicInfoSourceCreate licInfoSourceCreate = null;


	/**
	 * The first call creates the shared instance and keeps its data access object; the argument to
	 * any later call is ignored.
	 */
	public static synchronized LicInfoSourceCreate getInstance(IDeployDataAccess deployDataAccess){
        if(licInfoSourceCreate==null){
        	licInfoSourceCreate = new LicInfoSourceCreate();
        	licInfoSourceCreate.deployDataAccess = deployDataAccess;
        }
        return licInfoSourceCreate;
    }
	
	/**
	 *
	 * @param interfaces 接口列表，为空时查询全部接口
	 */
	public String createLicInfoSource(List interfaces, String port, String contextPath) {
		InetAddress localHost = null;
		try {
			localHost = InetAddress.getLocalHost();
			int interfaceSize = 0;
			int serviceSize = 0;

			if (deployDataAccess != null) {
				// A null list means all interfaces; with no data access object both counts stay 0.
				if (interfaces == null) {
					interfaces = deployDataAccess.findAllInterfaceList();
				}

				if(interfaces != null) {
					interfaceSize = interfaces.size();

					serviceSize = deployDataAccess.findAllServiceSizeByInterfaceName(interfaces);
				}
			}

			String key = BokeDeeDesEncryptogram.getSecretKey();

			String newContextPath = contextPath;
			if (newContextPath == null || "".equals(newContextPath)){
				newContextPath = "NoContextPath";
			}

			String data = "services=" + serviceSize + ";interfaces=" + interfaceSize + ";ipAddress=" + localHost.getHostAddress() + ";computerName=" + localHost.getHostName() + ";port=" + port + ";contextPath=" + newContextPath;
			String encrptData = BokeDeeDesEncryptogram.encryptData(data, key);
			// The key follows the ciphertext after the separator BD, so the result carries what
			// decrypting needs. For 2 interfaces and 5 services the plain text begins
			// services=5;interfaces=2;.
			return encrptData + "BD" + key;
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}
	
}
