/*
 * Holds shared string constants in one place: parameter and flag names, charset and media type
 * strings, HTTP method names, one-letter response codes, crypto type and key names, and names for
 * an upload page, its actions and its display fields. It has no methods or state, so every value
 * is a fixed literal and callers compare against it as written.
 */
package com.vellelia.dee.integration.web.controller.util.constant;

public class HttpConstant {
	public static final String ACTION = "action";

    public static final String FORMAT = "format";

    public static final String DEBUG = "debug";

    public static final String IS_USE_RESPONSEMODEL = "isuseresponsemodel";

    public static final String REQUESTBODY = "requestBody";

    /**
     * Lower-case charset name; Java charset lookup ignores case, so it resolves the same as UTF-8.
     */
    public static final String UTF_8 = "utf-8";

    public static final String XML = "xml";


    /**
     * The S and E pair are the only response code values defined here.
     */
    public static final String RESPONSECODE_S = "S";

    public static final String RESPONSECODE_E = "E";

    public static final String APPLICATION_XML = "application/xml";

    public static final String APPLICATION_JSON = "application/json";

    public static final String APPLICATION_FORM = "application/x-www-form-urlencoded";

    public static final String MULTIPART = "multipart/form-data";

    public static final String TEXTPLAIN = "text/plain";

    public static final String METHOD_POST = "POST";

    public static final String METHOD_GET = "GET";

    /**
     * The only constant here named in lower camel case, so references must spell it
     * fileNameSuffix.
     */
    public static final String fileNameSuffix = "_FILENAME";

    public static final String IS_DECODE = "isdecode";

    public static final String  CRYPTO_TYPE_DES = "DES";

    public static final String CRYPTO_TYPE_RSA = "RSA";

    public static final String CRYPTO_DES_KEY = "deskey";

    public static final String CRYPTO_RSA_PRIVATE_KEY = "rsaprivatekey";

    /**
     * Each common_ key name is the matching per-key name from the two constants above with a
     * common_ prefix added.
     */
    public static final String COMMON_CRYPTO_DES_KEY = "common_deskey";

    public static final String COMMON_CRYPTO_RSA_PRIVATE_KEY = "common_rsaprivatekey";

    public static final String IS_CRYPTO  = "iscrypto";

    public static final String USE_COMMON_KEY  = "usecommonkey";

    public static final String SLASH = "/";

    /**
     * Page name and the four action values that go with it; values are compared as plain strings.
     */
    public static final String UPLOAD_WEB = "upload.jsp";

    public static final String UPLOAD_LIST_ACTION = "list";

    public static final String UPLOAD_DETAIL_ACTION = "detail";

    public static final String UPLOAD_ACTION = "upload";

    public static final String UPLOAD_EXPORT_ACTION = "export";

    public static final String INTERFACES_NAME = "interfacesName";

    public static final String DESCRIPTION = "description";

    public static final String SERVICES_NAME = "servicesName";

    public static final String SERVICES = "services";

    public static final String FILE_NAME = "fileName";

    public static final String WEB_TITLE = "webTitle";

    public static final String TABLE_TITLE = "tableTitle";

    public static final String DETAIL_OBJECT = "detailObject";

    public static final String VERIFICATION = "verification";
}
