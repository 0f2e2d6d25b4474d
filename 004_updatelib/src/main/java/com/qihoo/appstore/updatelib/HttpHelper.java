/*
 * Issues one-shot HTTP GET requests for the update library, each on a fresh AndroidHttpClient that
 * is created, used once and closed in a finally block. Every request passes through setHttpHeader
 * before execution, which applies the system proxy and declares gzip acceptance. getReslUrl turns
 * automatic redirects off to read a single Location hop. The three get overloads return the body
 * as a string, stream it into a file with resume and progress callbacks, or hand the response to a
 * caller's ResponseHandler. No state is shared between calls.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.net.Proxy;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.params.HttpParams;

class HttpHelper {

    /**
     * Must run before execute: it writes the proxy route into the request's own params and adds
     * the gzip accept header to the same request.
     */
    private static void setHttpHeader(Context context, HttpUriRequest request, String url) {
        setProxyIfNecessary(context, request, url);
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
    }

    static String getReslUrl(Context ctx, String url) throws IOException, TimeoutException {
        AndroidHttpClient httpClient = null;
        try {
            httpClient = getHttpClient(ctx);
            final HttpParams params = httpClient.getParams();
            // getHttpClient switches redirecting on, so it is switched off again on this client's
            // params; otherwise the client would follow the 3xx itself and the Location header
            // would never be seen.
            HttpClientParams.setRedirecting(params, false);
            
            HttpUriRequest req = new HttpGet(url);
            setHttpHeader(ctx, req, url);
            final HttpResponse execute = httpClient.execute(req);
            int statusCode = execute.getStatusLine().getStatusCode();
            // The range covers 300 through 399 inclusive, since SC_BAD_REQUEST is 400.
            if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES && statusCode < HttpStatus.SC_BAD_REQUEST) {
                final Header firstHeader = execute.getFirstHeader("location");
                if (firstHeader != null) {
                    url = firstHeader.getValue();
                }
            }
        } finally {
            // Failures while closing are swallowed so they never replace the returned url or an
            // exception already thrown by execute.
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        return url;
    }

    /**
     * Succeeds only on exactly 200 with a non-null entity; any other status, including 204 or 206,
     * becomes a ClientProtocolException that carries the status and url.
     */
    public static String get(Context context, String url) throws ClientProtocolException, IOException {
        AndroidHttpClient httpClient = getHttpClient(context);
        try {
            HttpUriRequest request = new HttpGet(url);
            setHttpHeader(context, request, url);

            final HttpResponse response = httpClient.execute(request);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != statusCode) {
                throw new ClientProtocolException("The status code of http is not SC_OK(200):" + statusCode + ",\r\n\turl=" + url);
            }
            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new ClientProtocolException("No content be send");
            }

            // 请求声明接受gzip，按解压后的内容转为字符串
            return EntityUtils.toString(new HttpEntityWrapper(entity) {
                @Override
                public InputStream getContent() throws IOException {
                    // Only the content stream is overridden, so EntityUtils reads the body through
                    // getUngzippedContent, with ISO-8859-1 passed as the charset argument.
                    return AndroidHttpClient.getUngzippedContent(wrappedEntity);
                }
            }, "ISO-8859-1");
        } finally {
            try {
                httpClient.close();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    /**
     * Called with (bytes so far, total bytes) during a download, and with (0, 100) before and
     * (100, 100) after it as fixed start and end markers.
     */
    interface ProgressListener {
        void onProgressChanged(long hasRead, long totle);
    }

    /**
     * Downloads into dstfile and resumes when possible. A 1000-byte file sends Range bytes=1000-;
     * a 206 with Content-Length 4000 then appends 4000 bytes and reports progress out of 5000. The
     * path of dstfile is returned.
     */
    public static String get(Context context, String url, File dstfile, ProgressListener progressListener) throws ClientProtocolException, IOException {
        AndroidHttpClient httpClient = getHttpClient(context);
        try {
            if (progressListener != null) {
                progressListener.onProgressChanged(0, 100);
            }

            HttpGet request = new HttpGet(url);
            setHttpHeader(context, request, url);
            // Only a non-empty regular file triggers a resume; a missing or empty file starts a
            // plain full request.
            if (dstfile.exists() && dstfile.isFile() && dstfile.length() > 0) {
                request.addHeader("RANGE", "bytes=" + dstfile.length() + "-");
            }

            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // A 416 means the saved offset cannot be served, so the partial file is discarded and
            // the same request is re-run once without the Range header.
            if (HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE == statusCode) {
                dstfile.delete();
                request.removeHeaders("RANGE");
                response = httpClient.execute(request);
                statusCode = response.getStatusLine().getStatusCode();
            }

            if (HttpStatus.SC_OK != statusCode && HttpStatus.SC_PARTIAL_CONTENT != statusCode) {
                throw new ClientProtocolException("The status code of http is not SC_OK(200) or PARTIAL_CONTENT(206):" + statusCode + ",\r\n\turl=" + url);
            }

            // A 200 carries the whole body even if a range was asked for; deleting first stops the
            // append-mode stream from writing the full body after stale bytes.
            if (HttpStatus.SC_OK == statusCode) {
                dstfile.delete();
            }

            boolean isApk = false;
            final HttpEntity entity = response.getEntity();
            // isApk is set when any Content-Type header value contains "text"; it only matters in
            // the size check after the copy.
            Header[] headers = response.getHeaders("Content-Type");
            for (Header header : headers) {
                if (header.getValue().indexOf("text") >= 0) {
                    isApk = true;
                    break;
                }
            }

            if (entity == null) {
                throw new ClientProtocolException("No content be send");
            }

            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            try {
                // Starting from the existing length makes progress for a resumed download begin at
                // the old offset; after a delete it starts at 0.
                long hasReaded = dstfile.exists() ? dstfile.length() : 0;
                // An unknown length (-1) makes totle one less than hasReaded, for example -1 for a
                // fresh download.
                long totle = hasReaded + getContentLength(response);
                if (progressListener != null) {
                    progressListener.onProgressChanged(hasReaded, totle);
                }

                // Opened in append mode so a 206 body continues directly after the bytes already
                // on disk.
                out = new BufferedOutputStream(new FileOutputStream(dstfile, true));
                in = new BufferedInputStream(AndroidHttpClient.getUngzippedContent(response.getEntity()));

                int readed = 0;
                byte[] buffer = new byte[8192];
                while ((readed = in.read(buffer)) != -1) {
                    out.write(buffer, 0, readed);
                    hasReaded += readed;
                    if (progressListener != null) {
                        progressListener.onProgressChanged(hasReaded, totle);
                    }
                }
                // The flush must happen before dstfile.length() is read below; otherwise buffered
                // bytes would still be missing from the size.
                out.flush();

                // a text response this small is not an apk
                if (isApk && dstfile.length() < 5 * 1024) {
                    // Throwing here still runs both finally blocks, so the streams and client are
                    // closed and the closing (100, 100) callback is sent.
                    throw new ClientProtocolException("服务器返回的不是一个apk文件");
                }
                return dstfile.getPath();
            } finally {
                // Close errors on either stream are ignored so the second stream is still closed
                // and the real result or exception is kept.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignore) {
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ignore) {
                    }
                }
            }

        } finally {
            try {
                httpClient.close();
            } catch (Throwable e) {
                // ignore
            }

            // Runs on success and on every failure, so a listener always receives the end marker.
            if (progressListener != null) {
                progressListener.onProgressChanged(100, 100);
            }
        }
    }

    /**
     * The handler runs while the response is still open; here, unlike the other methods, an
     * exception from close is not caught and propagates.
     */
    public static <T> T get(Context context, String url, ResponseHandler<? extends T> responseHandler) throws ClientProtocolException, IOException {
        AndroidHttpClient httpClient = getHttpClient(context);
        try {
            HttpUriRequest request = new HttpGet(url);
            setHttpHeader(context, request, url);
            return httpClient.execute(request, responseHandler);
        } finally {
            httpClient.close();
        }
    }

    /**
     * Gets the content length of the response.
     *
     * @return the content length, if known, or -1 otherwise
     */
    private static long getContentLength(HttpResponse response) {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return -1;
        }
        return entity.getContentLength();
    }

    /**
     * The user agent comes from the http.agent system property. Redirect following is on by
     * default for every client, and getReslUrl turns it off on its own client.
     */
    private static AndroidHttpClient getHttpClient(Context context) {
        String userAgent = System.getProperty("http.agent");
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(userAgent, context);
        final HttpParams params = httpClient.getParams();
        HttpClientParams.setRedirecting(params, true);
        return httpClient;
    }

    /**
     * Sets the system's default proxy, if any, on the http request.
     *
     * @param request the http request to be set proxy on
     */
    private static void setProxyIfNecessary(Context context,HttpUriRequest request, String url) {
            // When no system proxy is configured, getProxy returns null and null is written as the
            // default proxy.
            ConnRouteParams.setDefaultProxy(request.getParams(), getProxy(context,url));
    }

    /**
     * A proxy is built only when the host is non-empty and the port is positive, and always with
     * the http scheme.
     */
    private static HttpHost getProxy(Context context,String url) {
        final String proxyHost = Proxy.getDefaultHost();
        final int proxyPort = Proxy.getDefaultPort();
        if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
            return new HttpHost(proxyHost, proxyPort, "http");
        } else {
            return null;
        }
    }
}
