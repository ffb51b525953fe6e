/*
 * Tries digit-extraction patterns. main prints the date with any 13-digit run removed, cut to 8
 * characters; for 2010/01/01 that gives 2010/01/.
 */
package com.vellelia.dee.mule.html.transformer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Test {

	private final static HtmlCharacterEntityReferences characterEntityReferences = new HtmlCharacterEntityReferences();
	public static void main(String[] args) {
		String dateTime = "20100101010101";
		String date = "2010/01/01";
		Pattern p =Pattern.compile("\\d{8}[05]\\d{2}\\d{2}");  
		Matcher m =p.matcher (dateTime); 
		m =p.matcher (date); 
		
		System.out.println(m.replaceAll("").trim().substring(0, 8));
		
	}
	
	public static String filterUnNumber(String str)
	{
		String regEx="[^0-9]";
		Pattern p =Pattern.compile(regEx);
		Matcher m =p.matcher (str);
		// Keeps only digits and returns the first eight; fewer than eight digits throws
		// StringIndexOutOfBoundsException.
		return m.replaceAll("").trim().substring(0, 8);
	}

}
