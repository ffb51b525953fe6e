// Stands in for the ERP host's function interface: the host calls doCmd with the formula's arguments.
package com.vellelia.yigo.mid.service;

import java.util.ArrayList;

import com.vellelia.yigo.mid.base.DefaultContext;

public interface IExtService {
	Object doCmd(DefaultContext context, ArrayList<Object> arrayList) throws Throwable;
}
