package com.vellelia.dee.yigo2.function;

import java.util.ArrayList;
import java.util.Arrays;

import com.vellelia.yigo.mid.base.DefaultContext;

/**
 * The host's part only: makes the context and calls doCmd with what a formula passes, here
 * InvokePost("/http/<request_channel>", content, "", "", "", ""). The server's address comes from
 * interfaceURL.properties (BokeDee.url). Prints the reply's RETURNCODE|RETURNMSG.
 */
public class InvokePostExample {
	public static void main(String[] args) throws Throwable {
		ArrayList<Object> formulaArgs = new ArrayList<Object>(Arrays.asList(args[0], args[1], "", "", "", ""));
		System.out.println(new InvokePost().doCmd(new DefaultContext(), formulaArgs));
	}
}
