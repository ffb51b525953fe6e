// Stands in for the ERP host's type converter: a formula argument as text, null as the empty text.
package com.vellelia.yigo.common.util;

public class TypeConvertor {
	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}
}
