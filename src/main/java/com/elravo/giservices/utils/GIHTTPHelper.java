/*
 * Sends one HTTP request and reports its outcome to a GIHTTPListener. MakeRequest first offers the
 * helper to GIHTTPBatching, which, if it takes it, later calls Success or Failed directly.
 * Otherwise the request runs on a GIAsync task as a POST of the SetPostData body, or a GET when
 * there is none, and a 200 body goes through Success, which applies GIUtils.Decode when the
 * request was marked encoded.
 */
package com.elravo.giservices.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class GIHTTPHelper {
    private String url;
    private String postData;
    private boolean encoded;
    private GIHTTPListener listener;

    public GIHTTPHelper(String url) {
        this.url = url;

        postData = null;
        encoded = false;
        listener = null;
    }

    public String GetURL() {
        return url;
    }

    /**
     * Returns this so the call can be chained before MakeRequest; leaving it null keeps the
     * request a GET.
     */
    public GIHTTPHelper SetPostData(String postData) {
        this.postData = postData;

        return this;
    }

    public void MakeRequest(final boolean encoded, final GIHTTPListener listener) {
        // Stored before batching is tried because a batched request's Success and Failed run later
        // and read these fields.
        this.encoded = encoded;
        this.listener = listener;

        if (GIHTTPBatching.TryToBatch(this)) {
            GILogger.d("Request will be batched: " + url);

            return;
        }

        new GIAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

                    try {
                        if (postData != null) {
                            final Charset utf8Charset = Charset.forName("UTF-8");
                            final byte[] postDataBytes = postData.getBytes(utf8Charset);

                            connection.setRequestMethod("POST");
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            // Fixed-length mode sends the body with a Content-Length equal to the
                            // UTF-8 byte count, e.g. 3 for "a=1".
                            connection.setFixedLengthStreamingMode(postDataBytes.length);
                            connection.getOutputStream().write(postDataBytes);
                        }

                        connection.connect();

                        final int code = connection.getResponseCode();
                        // Any status other than 200, including other 2xx codes, is reported as an
                        // error whose text is the status number, after the response headers are
                        // logged.
                        if (code != HttpURLConnection.HTTP_OK) {
                            Map<String, List<String>> map = connection.getHeaderFields();
                            GILogger.d("Printing Response Header...\n");
                            for (Map.Entry<String, List<String>> entry : map.entrySet())
                            {
                                GILogger.d(entry.getKey()
                                        + ": "
                                        + entry.getValue());
                            }

                            listener.OnError(code + "");
                        } else {
                            InputStream in = new BufferedInputStream(connection.getInputStream());
                            Success(readStream(in));
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ex) {
                    // Failures while connecting or reading end here and reach OnError with the
                    // exception's message, which can be null.
                    ex.printStackTrace();

                    listener.OnError(ex.getMessage());
                }
            }
        });
    }

    /**
     * Public so GIHTTPBatching can hand over a batched body; it decodes or not according to the
     * flag given to MakeRequest.
     */
    public void Success(String response) {
        if (encoded) {
            listener.OnSuccess(GIUtils.Decode(response));
        } else {
            listener.OnSuccess(response);
        }
    }

    public void Failed(String error) {
        listener.OnError(error);
    }

    /**
     * Reads one byte at a time until end of stream, relying on the caller's buffered wrapper;
     * toString turns the bytes into text with the platform default charset.
     */
    private String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = inputStream.read();

        while (i != -1) {
            bo.write(i);
            i = inputStream.read();
        }

        return bo.toString();
    }
}
