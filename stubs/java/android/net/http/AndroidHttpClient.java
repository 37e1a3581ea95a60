// Stand-in for android.net.http.AndroidHttpClient (removed from Android, so on no classpath): an
// HttpClient made by newInstance(userAgent) with the settings the Android one had (60 s timeouts,
// no redirects, the given user agent), handing every request on to httpclient 4.5. It speaks
// http and https as the Android one did, https trusting the keys the host trusts.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient extends CloseableHttpClient {

    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final CloseableHttpClient delegate;

    private AndroidHttpClient(CloseableHttpClient delegate) {
        this.delegate = delegate;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
                .setSocketTimeout(SOCKET_OPERATION_TIMEOUT)
                .setRedirectsEnabled(false)
                .build();
        Registry<ConnectionSocketFactory> socketFactories = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSocketFactory())
                .build();
        // BasicHttpClientConnectionManager holds one connection, so two requests in flight at once
        // on one instance fail. Android's client pooled connections across threads and also
        // refused requests made on the main thread; this stub makes no such check.
        return new AndroidHttpClient(HttpClientBuilder.create()
                .setConnectionManager(new BasicHttpClientConnectionManager(socketFactories))
                .setUserAgent(userAgent)
                .setDefaultRequestConfig(config)
                .build());
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        return delegate.execute(target, request, context);
    }

    public void close() throws IOException {
        delegate.close();
    }

    @Deprecated
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Deprecated
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }
}
