/*
 * Deserializes objects and resolves classes from the generated webservice packages through a
 * URLClassLoader per interface and service, built over that service's compiled classes directory.
 * Other classes use the standard resolution and fall back to the DEE class loader. Loaders are
 * cached in the shared WebServiceUtils.wsClassloader map, keyed by interface name and then service
 * name, so the first resolve for a pair creates its loader and preloads its classes.
 */
package com.vellelia.dee.integration.extobject;

import com.vellelia.dee.integration.classloader.DeeClassLoaderHelper;
import com.vellelia.dee.integration.util.WebServiceUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

public class DeeObjectInputStream extends ObjectInputStream {
	/**
	 * Interface name and service name, which together select the cached class loader.
	 */
	private String in, sn;

	public DeeObjectInputStream(String interfaceName,String serviceName,InputStream in) throws IOException, SecurityException {
		super(in);
		this.in = interfaceName;
		this.sn = serviceName;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String name = desc.getName();
		// Classes outside the generated webservice packages: default resolution, then the DEE class loader
		if (!name.startsWith("com.vellelia.dee.integration.ws.cxf.")
				&& !name.startsWith("[Lcom.vellelia.dee.integration.ws.cxf.")) {
			try {
				return super.resolveClass(desc);
			} catch (ClassNotFoundException e) {
				// Passing false means the class is not initialized while it is resolved.
				return Class.forName(name, false, DeeClassLoaderHelper.getClassLoader());
			}
		}
		// Create and cache a class loader for this webservice's compiled classes on first use
		if (WebServiceUtils.wsClassloader.get(in) == null || WebServiceUtils.wsClassloader.get(in).get(sn) == null) {
			// For example, interface "order" and service "query" give
			// <config-root>/dee_Config/deployConfig/webserviceCode/classes/order/query.
			String classStr = System.getProperty("bokedee.workspace.config-root") + "/dee_Config/deployConfig/webserviceCode/classes/" + in + "/" + sn;
			File classesDir = new File(classStr);
			if (!classesDir.exists()) {
				throw new RuntimeException("webservice [" + in + "|" + sn + "] classes dir not exist!");
			}
			URL[] urls = null;
			try {
				urls = new URL[] { classesDir.toURI().toURL() };
			} catch (MalformedURLException mue) {
				throw new IllegalStateException("Internal error; a directory returns a malformed URL: " + mue.getMessage(), mue);
			}

			// The context class loader is the parent, so classes outside this directory are
			// resolved through it.
			URLClassLoader urlClassLoader = URLClassLoader.newInstance(urls, Thread.currentThread().getContextClassLoader());
			// The first service of an interface creates its inner map; later services are added to
			// the existing one.
			if (WebServiceUtils.wsClassloader.get(in) == null) {
				WebServiceUtils.wsClassloader.put(in, new HashMap<String, ClassLoader>() {

					private static final long serialVersionUID = 1L;
					{
						put(sn, urlClassLoader);
					}
				});
			}
			else {
				WebServiceUtils.wsClassloader.get(in).put(sn, urlClassLoader);
			}
			
			// Points to the package directory com/vellelia/dee/integration/ws/cxf/<in>/<sn> under
			// the classes directory.
			File file = new File(classesDir+"/"+("com.vellelia.dee.integration.ws.cxf." + in + "." + sn).replace('.', '/'));
			File[] files=file.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".class");
				}
			});
			for(File f:files) {
				// Removes the six characters of ".class" to get the simple name, which is then
				// loaded eagerly under the package name.
				String className=f.getName().substring(0, f.getName().length()-6);
				urlClassLoader.loadClass("com.vellelia.dee.integration.ws.cxf." + in + "." + sn+"."+className);
			}

		}
		// Array names starting with "[L" also resolve here through the same cached loader.
		return Class.forName(name, false, WebServiceUtils.wsClassloader.get(in).get(sn));
	}
}
