/*
 * Performs HTTP GET requests over HttpURLConnection in three ways: reading the body into a string,
 * resolving a single redirect hop, or downloading into a file that can be resumed. Every request
 * starts in getUrlConnection, which applies the system default proxy from getProxy, 60-second
 * connect and read timeouts, a gzip Accept-Encoding and a User-Agent. The file download sends a
 * Range header based on the existing file length and starts over when the server answers 416. It
 * then passes the open connection to transferData, which appends the body and reports progress.
 * Failures are swallowed and show up only as a null return.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * 基于URLConnection的Http工具类，仅支持GET.
 */
public class HttpHelper {
    private static final boolean IS_DEBUG = false; // 仅在开发调试用，其它情况请保持为false
    private static final int DEFAULT_TIMEOUT = 60000; // in ms
    
    /**
     * HTTP status 416, which a server sends when the Range start lies at or beyond the resource
     * length; the file download treats it as a cue to delete the partial file and request the
     * whole body.
     */
    private static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;

    /**
     * Returns an unsent connection, or null for a malformed URL or an IOException from
     * openConnection; nothing goes out until a caller reads the response code or stream, so
     * callers can still add headers or change redirect handling.
     */
    private static HttpURLConnection getUrlConnection(String requestUrl) {
        URL url = null;
        try {
            url = new URL(requestUrl);
        } catch (MalformedURLException e) {
            return null;
        }
        
        try {
            HttpURLConnection conn = null;
            // A configured system proxy routes the request through it; otherwise the connection is
            // direct.
            Proxy proxy = getProxy();
            if(proxy != null) {
                conn = (HttpURLConnection)url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection)url.openConnection();
            }
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            // Because this header is set explicitly, HttpURLConnection leaves decompression to the
            // caller; the string get does it by checking Content-Encoding.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setInstanceFollowRedirects(true);
            // User-Agent is only filled when nothing has set it yet, using the http.agent system
            // property.
            if(conn.getRequestProperty("User-Agent") == null) {
                conn.addRequestProperty("User-Agent", System.getProperty("http.agent"));
            }
            return conn;
        } catch (IOException e) {
        }
        
        return null;
    }
    
    /**
     * 如果Http请求的结果为重定向，则返回的是 Location 字段
     * @param context
     * @param requestUrl url请求
     * @return 如果请求失败返回null，否则返回获取的资源地址
     * */
    static String getReslUrl(Context context, String requestUrl) {
        HttpURLConnection conn = getUrlConnection(requestUrl);
        if(conn != null) {
            // Redirect following is switched off here so a 3xx response comes back as is and its
            // Location header can be read.
            conn.setInstanceFollowRedirects(false);
            int responseCode;
            try {
                responseCode = conn.getResponseCode();
                // Any status outside 300-399, for example 200 or 404, means there is no redirect
                // to report, so the original URL is returned unchanged.
                if(responseCode < HttpURLConnection.HTTP_MULT_CHOICE || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    return requestUrl;
                }
                String location = conn.getHeaderField("Location");
                if(!TextUtils.isEmpty(location)) {
                    return location;
                }
                // A 3xx without a non-empty Location also falls back to the original URL; only a
                // null connection or an IOException yields null.
                return requestUrl;
            } catch (IOException e) {
            }
        }
        
        return null;
    }
    
    /**
     * @param context
     * @param requestUrl url请求
     * @return 如果请求失败返回null，否则返回获取的字符串.
     * */
    public static String get(Context context, String requestUrl) {
        HttpURLConnection conn = getUrlConnection(requestUrl);
        if(conn != null) {
            try {
                int responseCode = conn.getResponseCode();
                // Any status but 200, including 206, becomes an exception that the catch below
                // discards, so the caller just sees null.
                if(HttpURLConnection.HTTP_OK != responseCode) {
                    throw new IOException("The status code of http is not SC_OK(" + HttpURLConnection.HTTP_OK+"):" + responseCode + ",\r\n\turl=" + requestUrl);
                }
                InputStream in = conn.getInputStream();
                String encoding = conn.getContentEncoding();
                // The UTF-8 fallback only keeps the gzip check from failing on a missing header;
                // the character set used for decoding comes from Content-Type on the next line but
                // one.
                encoding = (null == encoding ? "UTF-8" : encoding);
                if(encoding.contains("gzip")) {
                    in = new GZIPInputStream(in);
                }
                return IOUtils.toString(in, IOUtils.charsetOf(conn.getContentType()));
            } catch (IOException e) {
            }
        }
        return null;
    }
    
    /**
     * @param context
     * @param requestUrl url请求
     * @param dstFile 下载的目标文件，已有内容时从其末尾续传
     * @param listener 下载进度监听
     * @return 如果请求成功返回dstFile的path, 否则返回null
     * */
    public static String get(Context context, String requestUrl,
                             File dstFile, ProgressListener listener) {
        HttpURLConnection conn = getUrlConnection(requestUrl);
        // Progress is reported as 0 of 100 before any network work, even when the connection could
        // not be created.
        if(null != listener) {
            listener.onProgressChanged(0, 100);
        }
        if(conn != null) {
            // Resume example: a file already holding 1000 bytes sends "bytes=1000-" to ask for the
            // rest; a missing or empty file sends no Range and gets the whole body.
            if(dstFile != null && dstFile.exists() && dstFile.isFile()){
                long hasRead = dstFile.length();
                if(hasRead > 0) {
                    conn.addRequestProperty("RANGE", "bytes=" + hasRead + "-");
                }
            }
            try {
                //发送请求并得到响应
                int responseCode = conn.getResponseCode();
                // A 416 means the saved length is not a usable offset, for example a file already
                // as long as the resource, so the partial file is deleted and the request is
                // repeated on a fresh connection without a Range header.
                if(responseCode == HttpHelper.HTTP_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    if(dstFile != null){
                        dstFile.delete();
                    }
                    
                    // -1 marks a failed reconnect so the status check below rejects it.
                    responseCode = -1;
                    conn = getUrlConnection(requestUrl);
                    if(conn != null){
                        responseCode = conn.getResponseCode();
                    }
                }
                
                if(HttpURLConnection.HTTP_OK != responseCode 
                        && HttpURLConnection.HTTP_PARTIAL != responseCode) {
                    throw new IOException("The status code of http is not SC_OK(" + HttpURLConnection.HTTP_OK 
                                          + ") or PARTIAL_CONTENT(" + HttpURLConnection.HTTP_PARTIAL + "):" + responseCode + ",\r\n\turl=" + requestUrl);
                } 
                
                // A 200 means the server ignored or was not asked for a Range and is sending the
                // whole file, so any partial copy is removed first; otherwise transferData would
                // append the full body after stale bytes.
                if(responseCode == HttpURLConnection.HTTP_OK && dstFile != null){
                    dstFile.delete();
                }
                
                transferData(conn, dstFile, listener);
                if(dstFile == null) {
                    return null;
                } else {
                    return dstFile.getPath();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }
    
    /**
     * 将响应内容追加写入dstFile，若响应头Content-Type的值含有text且文件小于5KB则认为不是apk文件.
     * */
    private static void transferData(HttpURLConnection conn, File dstFile, ProgressListener listener) throws IOException {
        // Set when a Content-Type value contains "text"; together with a small final file this
        // marks an error page instead of an apk.
        boolean isHadText = false;
        Map<String, List<String>> headers = conn.getHeaderFields();
        if(headers != null) {
            Set<String> keys = headers.keySet();
            Iterator<String> it = keys.iterator();
            while(it.hasNext()) {
                String key = it.next();
                // The header name is compared case-insensitively. headers.get returns a list, and
                // String.valueOf renders it as, for example, "[text/html]", so one substring check
                // covers all its values.
                if("Content-Type".equalsIgnoreCase(key) && String.valueOf(headers.get(key)).contains("text")) {
                    isHadText = true;
                    break;
                }
            }
        }
        BufferedInputStream bin = null;
        BufferedOutputStream bout = null;
        try{
            // Counting starts from the bytes already on disk so progress covers the whole file;
            // after a 200 the file was just deleted, so this is 0.
            long hasRead = dstFile.exists() ? dstFile.length() : 0;
            // For a 206, Content-Length counts only the remaining bytes, so 1000 on disk plus 4000
            // remaining gives a total of 5000; an unknown length of -1 makes the total 999.
            long total = hasRead + conn.getContentLength();
            if(null != listener) {
                listener.onProgressChanged(hasRead, total);
            }
            // Append mode lets a resumed download continue after the existing bytes.
            bout = new BufferedOutputStream(new FileOutputStream(dstFile, true));
            bin = new BufferedInputStream(conn.getInputStream());

            byte[] buffer = new byte[8192];
            int bytesRead = -1;
            while ((bytesRead = bin.read(buffer)) != -1) {
                bout.write(buffer, 0, bytesRead);
                hasRead += bytesRead;
                if(null != listener) {
                    listener.onProgressChanged(hasRead, total);
                }
            }
            bout.flush();
            // The 5 * 1024 = 5120 byte limit is checked against the whole file, including bytes
            // written by earlier attempts.
            if(isHadText && dstFile.length() < 5 * 1024) {
                throw new IOException("服务器返回的不是一个apk文件");
            }
            
        } finally {
            // The final flush runs on every exit path so buffered bytes reach disk; its error is
            // ignored so both streams are still closed.
            try{
                if(null != bout) {
                    bout.flush();
                }
            }catch(IOException e){
            } finally {
                IOUtils.closeQuietly(bout);
            }
            IOUtils.closeQuietly(bin);
        }
    }
    
    /**
     * 获取网络代理.
     * */
    private static Proxy getProxy() {
        String proxyHost = android.net.Proxy.getDefaultHost();
        int port = android.net.Proxy.getDefaultPort();

        // A proxy is used only when the host is non-empty and the port is positive; null tells
        // getUrlConnection to connect directly.
        if (!TextUtils.isEmpty(proxyHost) && port > 0) {
            SocketAddress sa = new InetSocketAddress(proxyHost, port);
            return new Proxy(Proxy.Type.HTTP, sa);
        }
        return null;
    }
}
