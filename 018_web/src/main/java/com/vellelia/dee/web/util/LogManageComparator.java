/*
 * Sorts log maps newest first by comparing date text, then time text, case-insensitively with the
 * arguments swapped. This matches time order only when the values share one zero-padded layout.
 */
package com.vellelia.dee.web.util;

import java.util.Comparator;
import java.util.Map;

/**
 * 按日期、时间倒序排列日志记录
 *
 */
public class LogManageComparator implements Comparator {

	@Override
	public int compare(Object info0,Object info1){
		Map infoMap0 = (Map) info0;
		Map infoMap1 = (Map) info1;
		String info0Date = (String) infoMap0.get("date");
		String info0Time = (String) infoMap0.get("time");
		String info1Date = (String) infoMap1.get("date");
		String info1Time = (String) infoMap1.get("time");
		if (info1Date.compareToIgnoreCase(info0Date) == 0) {
			return info1Time.compareToIgnoreCase(info0Time);
		}
		else {
			return info1Date.compareToIgnoreCase(info0Date);
		}
		
	}
}
