/*
 * Decrypts a license held in a JVM system property and loads its fields into LicInfoSingleton.
 * licInfo recovers a DES key with RSA, decrypts the data with it and caches the plaintext in a
 * second system property. parsedLicInfo reads that cache, calling licInfo first if it is unset,
 * and copies the key=value pairs into the singleton.
 */
package com.vellelia.dee.lic.parse;

import com.vellelia.dee.security.BokeDeeDesEncryptogram;
import com.vellelia.dee.security.BokeDeeRsaDeEncrypt;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class LicUtils {
	public static final String BOKEDEE_SPLIT_KEY = "BZOKESDEME";
	private static final String BOKEDEE_LIC_INFO = "BokeDee_Lic_Info";
	private static final String BOKEDEE_LIC_PARSED_INFO = "BokeDee_Lic_Parsed_Info";

	public static void licInfo() {
		String licInfo = System.getProperty(BOKEDEE_LIC_INFO);
		if(licInfo == null){
			LicInfoSingleton.getInstance().setErrorMessage("没有可用的证书");
			System.out.println("没有可用的证书");
			return;
		}
		try{
			//证书内容: DES加密数据, RSA加密的DES密钥, RSA私钥
			String[] datakey = licInfo.split(BOKEDEE_SPLIT_KEY);
			// Fewer than three parts throws ArrayIndexOutOfBoundsException, and a failed
			// decryption returns null. Both end in the catch below, since System.setProperty also
			// throws on a null value.
			String desKey = BokeDeeRsaDeEncrypt.decryptRSA(datakey[1], datakey[2]);
			String parseData = BokeDeeDesEncryptogram.decryptData(datakey[0], desKey);
			System.setProperty(BOKEDEE_LIC_PARSED_INFO, parseData);
		}catch(Exception e){
			LicInfoSingleton.getInstance().setErrorMessage("解析证书失败[" + e.getMessage() + "]");
		}
	}

	public static void parsedLicInfo() {
		String parsedInfo = System.getProperty(BOKEDEE_LIC_PARSED_INFO);
		if(parsedInfo == null){
			licInfo();
			parsedInfo = System.getProperty(BOKEDEE_LIC_PARSED_INFO);
			if(parsedInfo == null){
				return;
			}
		}
		String[] splitInfo = parsedInfo.split(";");
		for(String info : splitInfo){
			String[] paramInfo = info.split("=");
			// A pair without exactly one '=' stops parsing: pairs before it stay set and later
			// ones are skipped, e.g. "port=" splits to length 1.
			if(paramInfo.length != 2){
				return;
			}
			if("projectName".equals(paramInfo[0])){
				LicInfoSingleton.getInstance().setProjectName(paramInfo[1]);
			}else if("services".equals(paramInfo[0])){
				// A non-numeric value throws NumberFormatException, which is not caught here.
				LicInfoSingleton.getInstance().setServices(Integer.valueOf(paramInfo[1]));
			}else if("port".equals(paramInfo[0])){
				LicInfoSingleton.getInstance().setPort(paramInfo[1]);
			}else if("ipAddress".equals(paramInfo[0])){
				LicInfoSingleton.getInstance().setIpAddress(paramInfo[1]);
			}else if("contextPath".equals(paramInfo[0])){
				LicInfoSingleton.getInstance().setContextPath(paramInfo[1]);
			}else if("interfaces".equals(paramInfo[0])){
				LicInfoSingleton.getInstance().setInterfaces(Integer.valueOf(paramInfo[1]));
			}else if("endDate".equals(paramInfo[0])){
				// A bad date only prints a message; the end date stays unset and parsing
				// continues.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					LicInfoSingleton.getInstance().setEndDate(sdf.parse(paramInfo[1]));
				} catch (ParseException e) {
					System.out.println("证书中的日期格式不正确");
				}
			}else if("computerName".equals(paramInfo[0])){
				LicInfoSingleton.getInstance().setComputerName(paramInfo[1]);
			}else if("licType".equals(paramInfo[0])){
				LicInfoSingleton.getInstance().setLicType(paramInfo[1]);
			}
		}
	}
}
