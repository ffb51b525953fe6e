/*
 * Drives the extension-jar controller end to end. A jar of two classes is compiled and packed in
 * memory, then uploaded into the extend_path folder, remarked and listed. The DEE class loader is
 * rebuilt and installed as the thread's context loader, and steps built from the jar's classes are
 * run through DeeIntergrationTransformer. The jar is then marked ignored to show the rebuilt
 * loader drops it. Deletion outside the folder is refused, and deletion after releasing the loader
 * removes the file and empties the list. The thread's original context loader is restored whatever
 * happens.
 */
package com.vellelia.dee.integration.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.dee.integration.AdminTestSupport;
import com.vellelia.dee.integration.DeeIntergrationTransformer;
import com.vellelia.dee.integration.classloader.DeeClassLoaderHelper;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;
import com.vellelia.dee.web.util.json.JSONUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.mock.web.MockPart;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Extension jars through deeClassLoeaderController.do: a jar is uploaded into extend_path, listed,
 * flagged and remarked; a step whose class comes from it runs on the DEE class loader (as the start
 * node's interceptor sets it); a class that is no DeeTransformer is refused; delete and reset.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class ExtensionJarsTest extends AdminTestSupport {
	// Controller path used by every call.
	static final String LOADER = "deeClassLoeaderController.do";
	// The extension folder lies under the shared workspace WORK and becomes the extend_path
	// property.
	static final Path EXT = WORK.resolve("ext");

	// Registered before the Spring context starts; the supplier hands the folder path to
	// dee.properties[extend_path].
	@DynamicPropertySource
	static void extendPath(DynamicPropertyRegistry settings) {
		settings.add("dee.properties[extend_path]", EXT::toString);
	}

	/** A jar of two classes compiled here: a step that upper-cases, and a class that is none. */
	static byte[] stepsJar() throws IOException {
		// One temporary folder holds the sources and another receives the compiled classes.
		Path src = Files.createTempDirectory("ext-src"), out = Files.createTempDirectory("ext-classes");
		Files.createDirectories(src.resolve("ext"));
		Files.writeString(src.resolve("ext/Upper.java"), "package ext; public class Upper implements "
				+ "com.vellelia.dee.integration.DeeTransformer { public Object execute("
				+ "com.vellelia.dee.integration.transformer.extobject.MessageProxy m, java.util.Map<String, Object> p) "
				+ "{ return m.getPayload().toString().toUpperCase(); } }");
		Files.writeString(src.resolve("ext/NoStep.java"), "package ext; public class NoStep { }");
		// Compiles against this run's own class path so DeeTransformer and MessageProxy resolve. A
		// return code of 0 means both files compiled.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				"-d", out.toString(), src.resolve("ext/Upper.java").toString(), src.resolve("ext/NoStep.java").toString());
		assertEquals(0, rc);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Entries are named by package path, such as ext/Upper.class, so a loader finds them by
		// class name. No manifest is written.
		try (JarOutputStream j = new JarOutputStream(jar)) {
			for (String c : List.of("Upper", "NoStep")) {
				j.putNextEntry(new JarEntry("ext/" + c + ".class"));
				j.write(Files.readAllBytes(out.resolve("ext/" + c + ".class")));
			}
		}
		return jar.toByteArray();
	}

	// Builds a step from just a name and a class name and runs it on a plain GenericMessage with
	// an empty PropertiesObject. Map.of's fixed map is copied into a mutable HashMap first.
	static Object step(String transformerClass, String payload) throws Throwable {
		DeeIntergrationTransformer step = new DeeIntergrationTransformer();
		step.setProperties(new HashMap<>(Map.of("transformerName", "ext", "transformerClass", transformerClass)));
		return step.execute(new MessageProxy(new GenericMessage<>(payload), new PropertiesObject()));
	}

	@Test
	void uploadRunDeleteAndReset() throws Throwable {
		// The folder is created before the upload so the target location exists.
		Files.createDirectories(EXT);
		assertEquals("success", call(LOADER, new MockPart("file", "steps.jar", stepsJar()), "actionType", "uploadJar"));
		// The jar's absolute path string is the "url" the list returns, and it serves as the jar's
		// key for saveRemarks, refreshIgnoreInfo and deleteJar.
		String url = EXT.resolve("steps.jar").toAbsolutePath().toString();
		assertEquals("success", call(LOADER, null, "actionType", "saveRemarks", "url", url, "remarks", "upper"));
		List<Map> jars = JSONUtil.fromJson(call(LOADER, null, "actionType", "getJarList"), List.class);
		assertEquals(1, jars.size());
		assertEquals(url, jars.get(0).get("url"));
		assertEquals("upper", jars.get(0).get("remarks"));

		// setCurrentClassLoader below replaces the thread's context loader, so the old one is kept
		// for the finally block.
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		try {
			// The reset rebuilds the DEE loader so it includes the uploaded jar. The loader is
			// then installed on this thread the way the start node's interceptor does.
			assertEquals("success", call(LOADER, null, "actionType", "resetCLassLoader"));
			DeeClassLoaderHelper.getClassLoader().setCurrentClassLoader();
			Object result = step("ext.Upper", "abc");
			// The step's result is accepted either as a MessageProxy or as the bare upper-cased
			// value.
			assertEquals("ABC", result instanceof MessageProxy ? ((MessageProxy) result).getPayload() : result);
			// NoStep loads but does not implement DeeTransformer, so building a step from it fails
			// with ClassCastException.
			assertThrows(ClassCastException.class, () -> step("ext.NoStep", "abc"));

			// an ignored jar is left out of the loader
			assertEquals("success", call(LOADER, null, "actionType", "refreshIgnoreInfo", "fileName", url, "ignoreStatus", "1"));
			// The ignore flag comes back in the list as the number 1.
			assertEquals(1, ((Number) ((Map) JSONUtil.fromJson(call(LOADER, null, "actionType", "getJarList"), List.class)
					.get(0)).get("ignoreStatus")).intValue());
			// After another reset the ignored jar is out of the loader, so even NoStep can no
			// longer be found.
			call(LOADER, null, "actionType", "resetCLassLoader");
			assertThrows(ClassNotFoundException.class, () -> DeeClassLoaderHelper.loadClass("ext.NoStep"));
		} finally {
			Thread.currentThread().setContextClassLoader(before);
		}

		// A path outside the extension folder, here the dee_Config folder, is refused with the
		// cannot-delete message.
		assertEquals("JAR can not be delete!", call(LOADER, null, "actionType", "deleteJar", "deleteFileList",
				JSONUtil.toJson(List.of(WORK.resolve("dee_Config").toString()))));
		// The loader is released before the jar is deleted; afterwards the file is gone and the
		// list is the empty array.
		assertEquals("success", call(LOADER, null, "actionType", "releaseCLassLoader"));
		assertEquals("success", call(LOADER, null, "actionType", "deleteJar", "deleteFileList", JSONUtil.toJson(List.of(url))));
		assertFalse(Files.exists(EXT.resolve("steps.jar")));
		assertTrue(call(LOADER, null, "actionType", "getJarList").equals("[]"));
	}
}
