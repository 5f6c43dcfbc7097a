/*
 * Sends JSON POST requests and file GET downloads over HttpURLConnection, returning response text
 * or a buffered stream. The three public POST methods all delegate to post, which opens the
 * connection through open, writes the body as UTF-8 and reads the reply. doGetInputStream also
 * uses open but keeps the default GET method. open applies the same connect and read timeouts to
 * every request, and when noVerify is set on an HTTPS URL it installs the shared TRUST_ALL socket
 * factory. I/O failures are logged and turned into a null result rather than thrown.
 */
package kd.fi.er.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 请求服务
 */
public class HttpServiceHelper {

    private static final Log log = LogFactory.getLog(HttpServiceHelper.class);

    /**
     * POST 请求(校验证书), 返回原始响应内容
     */
    public static String doPost_returnOriginResponse(String url, String body) {
        // Behaves like PostData: no extra headers, and certificate checks are left to the JVM
        // default.
        return post(url, null, body, false);
    }

    /**
     * POST 请求(不校验 https 证书), 返回响应内容, 失败返回 null
     *
     * @param desc 接口描述, 用于日志
     */
    public static String doPost_noVerify(String desc, String url, Map<String, String> headers, String body) {
        // Only this variant logs the URL before sending, tagged with desc.
        log.info(desc + " 请求地址：" + url);
        return post(url, headers, body, true);
    }

    /**
     * POST json 请求, 返回响应内容, 失败返回 null
     */
    public static String PostData(String url, String jsonBody) {
        return post(url, null, jsonBody, false);
    }

    /**
     * GET 下载文件流
     *
     * @return in: 数据流(可 mark/reset, 失败为 null), size: 内容长度
     */
    public static Map<String, Object> doGetInputStream(String url) {
        Map<String, Object> result = new HashMap<>(2);
        try {
            // open sets no request method, so HttpURLConnection's default GET is used.
            HttpURLConnection connection = open(url, false);
            try (InputStream in = connection.getInputStream()) {
                // The whole body is read into memory, and wrapping it in ByteArrayInputStream
                // gives callers a stream that supports mark and reset plus an exact size, e.g. a
                // 2048-byte file yields size 2048L.
                byte[] bytes = in.readAllBytes();
                result.put("in", new ByteArrayInputStream(bytes));
                result.put("size", (long) bytes.length);
            }
        } catch (IOException e) {
            log.error("下载文件失败：" + url, e);
            result.put("in", null);
            result.put("size", 0L);
        }
        return result;
    }

    private static String post(String url, Map<String, String> headers, String body, boolean noVerify) {
        try {
            HttpURLConnection connection = open(url, noVerify);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Set before the caller's headers, so a caller-supplied Content-Type replaces this
            // default.
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            try (OutputStream out = connection.getOutputStream()) {
                // A null body is sent as an empty request body rather than failing.
                out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            }
            // Statuses of 400 and above read the error stream, so an HTTP error returns the
            // server's error body as text. Null comes back only when that stream is absent or an
            // IOException occurs.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (InputStream response = in) {
                return response == null ? null : new String(response.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            log.error("请求失败：" + url, e);
            return null;
        }
    }

    private static HttpURLConnection open(String url, boolean noVerify) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: 10 s to connect and 30 s to read, for every call.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // The flag is ignored for plain http URLs, because only HttpsURLConnection is
        // reconfigured.
        if (noVerify && connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(TRUST_ALL.getSocketFactory());
            https.setHostnameVerifier((host, session) -> true);
        }
        return connection;
    }

    private static final SSLContext TRUST_ALL = trustAll();

    private static SSLContext trustAll() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
