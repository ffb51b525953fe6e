package com.vellelia.dee.integration.web.controller.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;

/**
 * Reads an HTTP request into the map a flow or a console action works on.
 */
public class HttpUtils {

	/**
	 * Each request parameter under its name (a String, or a String[] when sent more than once);
	 * each uploaded file as a File of its own name in a new temporary folder; any other request
	 * body as byte[] under "bokedee_request_body".
	 */
	public static Map<String, Object> parseResquet(HttpServletRequest request) {
		Map<String, Object> map = new HashMap<String, Object>();
		String contentType = request.getContentType() == null ? "" : request.getContentType().toLowerCase();
		try {
			if (contentType.startsWith("multipart/")) {
				for (Part part : request.getParts()) {
					if (part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty()) {
						File file = new File(Files.createTempDirectory("dee-upload").toFile(),
								new File(part.getSubmittedFileName()).getName());
						try (InputStream is = part.getInputStream()) {
							Files.copy(is, file.toPath());
						}
						map.put(part.getName(), file);
					}
				}
			} else if (!contentType.startsWith("application/x-www-form-urlencoded")) {
				byte[] body = IOUtils.toByteArray(request.getInputStream());
				if (body.length > 0) {
					map.put("bokedee_request_body", body);
				}
			}
		} catch (IOException | ServletException e) {
			throw new RuntimeException(e);
		}
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
			map.put(e.getKey(), e.getValue().length == 1 ? e.getValue()[0] : e.getValue());
		}
		return map;
	}
}
