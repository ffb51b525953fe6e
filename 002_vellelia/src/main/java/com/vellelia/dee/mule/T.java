/*
 * Validates a list of field-mapping rows and serializes them to JSON; main builds ten sample rows
 * and prints the result. Each row maps a dotted source path under "one" to a target path under
 * "two". The method throws on the first row that breaks a nesting rule. Otherwise it adds "three"
 * and "five" to every row in place before serializing the same list.
 */
package com.vellelia.dee.mule;

import com.vellelia.dee.mule.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class T {
	public static void main(String[] args) throws Exception {
		List<Map> l = new ArrayList<Map>();
		Map m0 = new HashMap();
		Map m1 = new HashMap();
		Map m2 = new HashMap();
		Map m3 = new HashMap();
		Map m4 = new HashMap();
		Map m5 = new HashMap();
		Map m6 = new HashMap();
		Map m7 = new HashMap();
		Map m8 = new HashMap();
		Map m9 = new HashMap();
		l.add(m0);
		l.add(m1);
		l.add(m2);
		l.add(m3);
		l.add(m4);
		l.add(m5);
		l.add(m6);
		l.add(m7);
		l.add(m8);
		l.add(m9);
		m0.put("one", "aaa");
		m0.put("two","bbb");
		m0.put("four","1");
		m1.put("one", "ccc");
		m1.put("two","ddd");
		m1.put("four", "0");
		m2.put("one", "eee");
		m2.put("two","one.EEE");
		m2.put("four", "1");
		m3.put("one", "fff");
		m3.put("two","one.FFF");
		m3.put("four", "0");
		m4.put("one", "one.ggg");
		m4.put("two","one.GGG");
		m4.put("four", "1");
		m5.put("one", "one.hhh");
		m5.put("two","one.HHH");
		m5.put("four", "0");
		m6.put("one", "one.HHH.iii");
		m6.put("two","one.HHH.jjj");
		m6.put("four", "1");
		m7.put("one", "one.HHH.kkk");
		m7.put("two","one.HHH.lll");
		m7.put("four", "0");
		m8.put("one", "one.EEE");
		m8.put("two","one.HHH.mmm");
		m8.put("four", "1");
		m9.put("one", "one.FFF");
		m9.put("two","one.HHH.nnn");
		m9.put("four", "0");

		System.out.println(mapKeyMappingToJson(l));
	}

	/**
	 * Every row must hold non-null Strings under "one" and "two". Example: one "one.EEE" with two
	 * "one.HHH.mmm" passes every check, because the depths differ by one and both paths start with
	 * "one"; the row gets three "1" and five "EEE".
	 */
	public static String mapKeyMappingToJson(List<Map> lm) throws Exception 
	{
		int size = lm.size();

		for (int i = 0; i < size; i++) {
			Map m = lm.get(i);
			String one = (String) m.get("one");
			String two = (String) m.get("two");  
			// Rejects a flat source whose target has more than two levels, and any target more
			// than one level deeper than its source.
			if((one.indexOf(".") == -1 && two.split("\\.").length > 2) || two.split("\\.").length - one.split("\\.").length > 1){
				throw new  Exception("源字段["+one+"]和目标字段["+two+"]不能跨度超过两层!");
			}

			if(one.indexOf(".") != -1){
				int osize = one.split("\\.").length;
				int tsize = two.split("\\.").length;

				if(osize == tsize && !one.substring(0, one.lastIndexOf(".")).equals(two.substring(0, two.lastIndexOf(".")))  ){
					throw new  Exception("源字段["+one+"]和目标字段["+two+"]同层不同明细间不能相互映射!");
				}
				// Compares the source's parent path with the prefix of the target that has the
				// same length, so a deeper target must sit under the source's parent.
				if(osize != tsize && !one.substring(0, one.lastIndexOf(".")).equals(two.substring(0, one.lastIndexOf(".")))){
					throw new  Exception("源字段["+one+"]和目标字段["+two+"]不是上下级关系不能映射!");
				}

				if(osize != tsize && one.equals(two.substring(0, two.lastIndexOf(".")))){
					throw new  Exception("源字段["+one+"]和目标字段["+two+"]不能循环嵌套映射!");
				}
			}

			// A flat source splits to length 1, so this sets three to "1" exactly when the source
			// and target depths differ.
			if((one.indexOf(".") == -1 && two.split("\\.").length > 2) || one.split("\\.").length != two.split("\\.").length){
				m.put("three", "1");
			}else{
				m.put("three", "0");
			}  

			// five is the last segment of the source path, e.g. "iii" for "one.HHH.iii".
			if(one.indexOf(".") != -1){
				m.put("five", one.substring(one.lastIndexOf(".") + 1));
			}else{
				m.put("five", one);
			}
		}
		return JSONUtil.toJson(lm);
	}
}
