/*
 * Builds an Elasticsearch RestClient from one connection string and keeps it together with that
 * string. The constructor calls createEsClient right away, so a malformed string makes
 * construction fail. Changing the url through setUrl does not rebuild the client, and
 * setRestClient replaces the client on its own.
 */
package com.vellelia.dee.integration.channel.interceptor.log.clientfactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

//ES客户端
@SuppressWarnings("deprecation")
public class EsClientFactory {

    private String url;

    private RestClient restClient;

    public EsClientFactory(String url) throws Exception{
        this.url = url;
        this.restClient = createEsClient(url);
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public RestClient getRestClient() {
        return restClient;
    }

    public void setRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * The string is split at ';' into address and credentials, and the address is split at ':'
     * into scheme, '//host' and port. An address without an explicit port therefore fails at
     * urls[2].
     */
    public static RestClient createEsClient(String url) throws Exception{
        RestClient client = null;
        final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        String name = "";
        String password = "";
        // 格式: scheme://host:port;用户名:密码
        String[] user = url.split(";");
        String[] urls = user[0].split(":");
        // Credentials are read only when a ';' part exists. A credential part without ':' makes
        // nps[1] throw ArrayIndexOutOfBoundsException.
        if (url.contains(";") && user.length >= 2) {
            String[] nps = user[1].split(":");
            name = nps[0];
            password = nps[1];
        }
        ((CredentialsProvider) credentialsProvider).setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(name, password));
        SSLContext sslContext = createIgnoreVerifySSL();

        // substring(2) drops the leading '//' left over from the split, and urls[0] becomes the
        // HttpHost scheme.
        RestClientBuilder builder = RestClient.builder(
                new HttpHost(urls[1].substring(2), Integer.valueOf(urls[2]), urls[0])).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
            @Override
            public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                // The same credentials answer every auth scope, and the default SSL context is
                // used for https hosts.
                return httpClientBuilder.setSSLContext(sslContext).setDefaultCredentialsProvider((CredentialsProvider) credentialsProvider);
            }
        });
        client = builder.build();
        return client;
    }
    private static SSLContext createIgnoreVerifySSL() throws NoSuchAlgorithmException, KeyManagementException {
        // 使用平台默认的SSLContext，按JVM的信任库校验服务端证书
        return SSLContext.getDefault();
    }
}
