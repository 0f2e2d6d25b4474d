/*
 * Sends one file as the body of an HTTP POST and reports the server's reply. Calls must go in this
 * order: the constructor, then upload, then finish. The constructor opens the connection and its
 * output stream, upload writes the key plus the raw file bytes and closes that stream, and finish
 * reads the status and body and hands them to the UploadCallback. Each instance serves one
 * request.
 */
package com.qihoo.appstore.crash;

import com.qihoo.appstore.updatelib.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

class MultipartUtility {
    interface UploadCallback {
        void onFinish(String response, boolean success);
    }

    private UploadCallback listener;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;

    /**
     * Opens a connection to the given URL for writing the request body.
     *
     * @param requestURL target URL
     * @param listener   notified when the response has been read
     * @throws IOException
     */
    public MultipartUtility(String requestURL, UploadCallback listener) throws IOException {
        this.listener = listener;
        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true); // indicates POST method
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("http.useragent", System.getProperty("http.agent"));
        httpConn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
        // Getting the output stream here connects to the server, so a connection failure reaches
        // the caller as an IOException from the constructor.
        outputStream = httpConn.getOutputStream();
    }

    /**
     * Writes the key followed by the file content to the request body,
     * then closes the request body.
     *
     * @param file to be uploaded
     * @param key  prefix written before the file content
     */
    void upload(File file, String key){
        if (file != null && file.exists()) {
            BufferedInputStream inputStream = null;
            try {
                // The body is the key bytes followed directly by the file content, for example
                // "data=" and then the log's JSON, with no boundaries or escaping.
                outputStream.write(key.getBytes());
                inputStream = new BufferedInputStream(new FileInputStream(file));
                byte[] buffer = new byte[8192];
                int bytesRead = -1;
                // Copies in 8192-byte chunks until read returns -1, so the file is streamed rather
                // than loaded whole.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(inputStream);
                // The output stream is closed even after an error, which ends the request body
                // before finish asks for the response.
                IOUtils.closeQuietly(outputStream);
            }
        }

    }

    /**
     * Reads the server response and passes it to the listener; the response
     * is null unless the server returned status OK.
     *
     * @throws IOException
     */
    void finish() throws IOException {
        int status = httpConn.getResponseCode();
        boolean isSuccess = status == HttpURLConnection.HTTP_OK;
        String response = null;
        if (isSuccess) {
            InputStream inputStream = httpConn.getInputStream();
            String encode = httpConn.getContentEncoding();
            // The UTF-8 fallback only keeps contains from seeing null; the text charset comes from
            // the Content-Type header below.
            encode = encode == null ? "UTF-8" : encode;
            if (encode.contains("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            response = IOUtils.toString(inputStream, IOUtils.charsetOf(httpConn.getContentType()));
            IOUtils.closeQuietly(inputStream);
        }
        // The connection is disconnected before the callback, so the listener receives a finished
        // string and never touches the connection.
        httpConn.disconnect();

        if (listener != null) {
            listener.onFinish(response, isSuccess);
        }
    }
}
