/*
 * Checks the running server against the data held by LicInfoSingleton and returns either success
 * or a message for the first failed check. verify runs the checks in order: request host and port,
 * then end date, then interface and service counts. Message texts are stored as Base64 of UTF-8
 * and decoded only when returned, and the limit messages get the allowed number appended.
 */
package com.vellelia.dee.web.util;

import com.vellelia.dee.lic.parse.LicInfoSingleton;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Base64Utils;

/**
 * 授权信息验证类
 * 1.最大接口/服务数量
 * 2.IP地址端口
 * 3.有效期
 *
 */
public class LicInfoVerify {
	
	protected static Log logger = LogFactory.getLog(LicInfoVerify.class);
	//授权信息单例
	private static LicInfoSingleton licInfoSingleton = LicInfoSingleton.getInstance();
	
	private static String noLicInfoResult = "6K+B5Lmm6aqM6K+B5pyq6YCa6L+H";
	
	private static String interfaceLimitResult = "6LaF6L+H5pyA5aSn5o6l5Y+j5L2/55So5pWw6YeP77yM5oKo55qE5pyA5aSn5L2/55So5o6l5Y+j5pWw6YeP5Li6Og==";
	
	private static String serviceLimitResult = "6LaF6L+H5pyA5aSn5pyN5Yqh5L2/55So5pWw6YeP77yM5oKo55qE5pyA5aSn5L2/55So5pyN5Yqh5pWw6YeP5Li6Og==";
	
	private static String addressResult = "6K+l5p2l5rqQ5Zyw5Z2A5LiN6KKr5YWB6K64";
	
	private static String endDateResult = "5oKo55qE6K+B5Lmm5bey6L+H5pyf77yM6K+35LiN6KaB6YeN5ZCv5pyN5Yqh5Zmo77yBICDor7fogZTns7vljZrnp5Hnm7jlhbPkurrlkZjov5vooYzlkqjor6LjgII=";

	public static String verify(HttpServletRequest request, int currentInterface, int currentService){

		//授权信息不存在
		if(licInfoSingleton == null){
			return new String(Base64Utils.decodeFromString(noLicInfoResult), Charset.forName("UTF-8"));
		}
		
		// An error message already recorded in the singleton is returned as is, skipping every
		// other check.
		if (licInfoSingleton.getErrorMessage() != null) {
			return licInfoSingleton.getErrorMessage();
		}

		//正式使用
		return verifyFormalUse(request, currentInterface, currentService);
	}
	
	/**
	 * 验证最大接口和服务数量
	 * @param currentInterface 当前接口数量
	 * @param currentService 当前服务数量
	 * @return 通过时返回 "success"，否则返回提示信息
	 */
	private static String verifyMaxInterfaceAndService(int currentInterface, int currentService) {
		//验证接口数量
		if (licInfoSingleton.getInterfaces() != null && currentInterface <= licInfoSingleton.getInterfaces()) {
			//验证服务数量
			if (licInfoSingleton.getServices() != null && currentService <= licInfoSingleton.getServices()) {
				return "success";
			}
			else {
				// Limits are inclusive, and a missing limit fails with 0 appended to the message.
				// With a limit of 10 services, 10 passes and 11 gets this message followed by 10.
				return new String(Base64Utils.decodeFromString(serviceLimitResult), Charset.forName("UTF-8")) + (licInfoSingleton.getServices() == null ? 0 : licInfoSingleton.getServices());
			}
		}
		else {
			return new String(Base64Utils.decodeFromString(interfaceLimitResult), Charset.forName("UTF-8")) + (licInfoSingleton.getInterfaces() == null ? 0 : licInfoSingleton.getInterfaces());
		}
	}

	/**
	 * The request host name must appear in the address list, and the port set stored for that name
	 * must contain the request port. The port is boxed to Integer, so Set.contains matches Integer
	 * elements.
	 */
	private static String verifyFormalUse(HttpServletRequest request, int currentInterface, int currentService){
		//验证地址
		String serverName = request.getServerName();
		Integer serverPort = request.getServerPort();
		if(licInfoSingleton.getIpAddress().contains(serverName) && ((Set) licInfoSingleton.getPorts().get(serverName)).contains(serverPort)){
			//验证有效日期（以结束日期为依据）
			Date endDate = new Date();
			// The check passes up to and including the exact end instant; a missing end date
			// counts as expired.
			if(licInfoSingleton.getEndDate() != null && endDate.getTime() <= licInfoSingleton.getEndDate().getTime()) {
				return verifyMaxInterfaceAndService(currentInterface, currentService);
			}
			else{
				return new String(Base64Utils.decodeFromString(endDateResult), Charset.forName("UTF-8"));
			}
		}
		else{
			// The rejected host and port are appended in brackets, as [name:port].
			return new String(Base64Utils.decodeFromString(addressResult), Charset.forName("UTF-8")) + "[" + serverName + ":" + serverPort + "]";
		}
	}
	
	/**
	 * 验证接口数量
	 * @param currentInterface 当前接口数量
	 * @return 通过时返回 "success"，否则返回提示信息
	 */
	public static String verifyMaxInterface(int currentInterface) {
		//验证接口数量
		if (licInfoSingleton.getInterfaces() != null && currentInterface <= licInfoSingleton.getInterfaces()) {
			// This entry point checks the interface limit alone, skipping the address, date and
			// recorded-error checks that verify performs.
			return "success";
		}
		else {
			return new String(Base64Utils.decodeFromString(interfaceLimitResult), Charset.forName("UTF-8")) + (licInfoSingleton.getInterfaces() == null ? 0 : licInfoSingleton.getInterfaces());
		}
	}

}
