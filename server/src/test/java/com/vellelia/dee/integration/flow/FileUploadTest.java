package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;

import com.vellelia.dee.integration.web.controller.LoadFileUploadController;
import com.vellelia.dee.web.util.LicInfoVerify;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPart;

class FileUploadTest extends FlowTestSupport {

	@Autowired
	LoadFileUploadController controller;

	@Test
	void formShowsTheServiceAndTheUploadReachesItsFlow() throws Exception {
		deploy("Upload", "Import", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"VM\",\"request_channel\":\"UploadImport\"}",
				inbound("UploadImport") + channel("UploadImport", true, "Upload", "Import", "N") + groovy("UploadImport", null, "N",
						"[[one: 'batch', two: payload.batch], [one: payload.file.name, two: payload.file.text]]"),
				"autoRun=true\n");
		write("deployConfig/BaseConfig/VmFileImport.json", "[{\"id\":\"v1\",\"interfaces\":\"Upload\",\"services\":\"Import\","
				+ "\"interfacesName\":\"Upload\",\"servicesName\":\"Import\",\"fileName\":\"file\",\"fileType\":\"txt\","
				+ "\"data\":[{\"key\":\"batch\",\"displayName\":\"Batch\",\"allowBlank\":\"false\"}]}]");
		icm.loadNewIntegrationContext();

		String refused = new TestRestTemplate().getForObject("http://127.0.0.1:" + port + "/fileUpload?action=detail&services=Import",
				String.class);
		assertFalse(refused.contains("<form"), refused);

		try (MockedStatic<LicInfoVerify> lic = Mockito.mockStatic(LicInfoVerify.class)) {
			lic.when(() -> LicInfoVerify.verify(any(), anyInt(), anyInt())).thenReturn("success");
			MockHttpServletRequest detail = new MockHttpServletRequest("GET", "/fileUpload");
			detail.addParameter("action", "detail");
			detail.addParameter("services", "Import");
			String form = controller.handleRequest(detail, new MockHttpServletResponse());
			assertTrue(form.contains("name=\"batch\"") && form.contains("accept=\".txt,.TXT,.txt\"") && form.contains("Upload / Import"),
					form);

			MockHttpServletRequest upload = new MockHttpServletRequest("POST", "/fileUpload");
			upload.setContentType("multipart/form-data; boundary=b");
			upload.addParameter("action", "upload");
			upload.addParameter("services", "Import");
			upload.addParameter("batch", "B1");
			upload.addPart(new MockPart("file", "a.txt", "hello".getBytes(StandardCharsets.UTF_8)));
			String page = controller.handleRequest(upload, new MockHttpServletResponse());
			assertTrue(page.contains(">B1</td>") && page.contains(">a.txt</td>") && page.contains(">hello</td>"), page);
		}
	}
}
