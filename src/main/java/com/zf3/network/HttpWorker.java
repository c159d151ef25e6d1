package com.zf3.network;

import com.zf3.core.ZLog;
import com.zf3.network.events.NetworkRequestBegin;
import com.zf3.network.events.NetworkRequestEnd;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.greenrobot.eventbus.EventBus;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

public class HttpWorker {
    private boolean cancelled = false;
    private HttpURLConnection urlConnection;

    /**
     * By default, an HttpsURLConnection will establish a secure connection if it trusts the CA that
     * signed the remote host's certificate, and if the hostname in the URL matches the hostname in
     * the remote host's certificate. We can bypass these security checks by calling this method.
     * Note that this should ONLY be used in situations where our users have full confidence in the
     * remote service.
     */
    private static void trustAllCertificates(HttpsURLConnection conn) {
        try {
            TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {}

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {}
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            conn.setHostnameVerifier(new AllowAllHostnameVerifier());
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            ZLog.errorWithException("Network", "HttpsURLConnection: ", e);
        } catch (KeyManagementException e) {
            ZLog.errorWithException("Network", "HttpsURLConnection: ", e);
        }
    }

    private void drainStream(InputStream stream, long callback) throws IOException {
        byte[] buf = new byte[2048];

        while (!cancelled) {
            int bytesRead = stream.read(buf);
            if (bytesRead == -1) {
                break;
            }
            if (!cancelled) {
                onChunk(callback, buf, bytesRead);
            }
        }

        stream.close();
    }

    /**
     * Stops passing any further data of the response body.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Return a raw HTTP URL connection object.
     */
    public HttpURLConnection connection() {
        return urlConnection;
    }

    /**
     * Disconnects HTTP connection.
     */
    public void disconnect() {
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
        urlConnection = null;
    }

    /**
     * Perform an HTTP request: configure the URL connection using the settings of the request,
     * send its parameters or data and connect.
     *
     * @param request Current request descriptor
     */
    public void performRequest(HttpRequest request) {
        // Post the request begin event.
        EventBus.getDefault().post(new NetworkRequestBegin());

        try {
            // Create a URL connection. A request whose URL was malformed has none to connect to.
            if (request.url() == null) {
                throw new IOException("No valid URL.");
            }
            urlConnection = (HttpURLConnection) request.url().openConnection();
            urlConnection.setDoInput(true);

            // Set common request parameters.
            urlConnection.setConnectTimeout(request.timeout());
            urlConnection.setReadTimeout(request.timeout());

            // Set the request method. An `IOException` is thrown if the method is not one of
            // GET, POST, or PUT.
            switch (request.method()) {
                case GET: {
                    urlConnection.setRequestMethod("GET");
                    break;
                }
                case POST: {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    break;
                }
                case PUT: {
                    urlConnection.setRequestMethod("PUT");
                    urlConnection.setDoOutput(true);
                    break;
                }
                default: {
                    throw new IOException("Unsupported HTTP method.");
                }
            }

            // Settings that only apply to `HttpsURLConnection`.
            if (urlConnection instanceof HttpsURLConnection && request.ignoreSslErrors()) {
                trustAllCertificates((HttpsURLConnection) urlConnection);
            }

            urlConnection.setInstanceFollowRedirects(request.followRedirects());

            // Add request headers.
            Map<String, List<String>> header = request.headers();
            if (header != null) {
                for (Map.Entry<String, List<String>> entry : header.entrySet()) {
                    String headerKey = entry.getKey();
                    List<String> headerValues = entry.getValue();

                    for (String value : headerValues) {
                        urlConnection.addRequestProperty(headerKey, value);
                    }
                }
            }

            // Then continue with parameter encoding.
            boolean formEncode = request.parameters() != null && request.parameters().size() > 0;
            if (formEncode || request.data() != null) {
                // Open the connection for output; the platform then sends a GET as POST.
                urlConnection.setDoOutput(true);
                DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());

                if (formEncode) {
                    // Flatten the parameters dictionary to a single string of request parameters.
                    boolean isFirst = true;

                    StringBuilder paramsBuilder = new StringBuilder();
                    for (Map.Entry<String, List<String>> entry : request.parameters().entrySet()) {
                        String param = entry.getKey();
                        // Every value of a parameter is written as a separate pair.
                        for (String value : entry.getValue()) {
                            if (isFirst) {
                                isFirst = false;
                            } else {
                                paramsBuilder.append("&");
                            }

                            String encodedParam = URLEncoder.encode(param, "UTF-8");
                            paramsBuilder.append(encodedParam).append("=");

                            String encodedValue = URLEncoder.encode(value, "UTF-8");
                            paramsBuilder.append(encodedValue);
                        }
                    }

                    // Write the request parameters to the output stream.
                    output.writeBytes(paramsBuilder.toString());
                } else if (request.data() != null) {
                    output.write(request.data());
                }

                output.flush();
                output.close();
            }

            urlConnection.connect();

            // Opening the input stream makes the connection fetch the response.
            urlConnection.getInputStream();
        } catch (IOException exception) {
            ZLog.errorWithException(
                "Network",
                String.format("HTTP request to %s failed: ", request.url()),
                exception
            );
        }

        // Post the request end event.
        EventBus.getDefault().post(new NetworkRequestEnd());
    }

    /**
     * Read the HTTP response body either from a standard input stream, or from an error stream.
     *
     * @param callback native side pointer required for callback
     * @return true if it successfully reads the body from the input stream
     */
    public boolean readBody(long callback) {
        if (urlConnection == null) {
            return false;
        }

        try {
            drainStream(urlConnection.getInputStream(), callback);
            return true;
        } catch (IOException e) {
            ZLog.errorWithException(
                "Network",
                "Read of input stream has failed.", e
            );

            // Fall back to the error stream.
            try {
                InputStream errstream = urlConnection.getErrorStream();
                if (errstream != null) {
                    drainStream(errstream, callback);
                }
            } catch (IOException exception) {
                ZLog.errorWithException(
                    "Network",
                    "Read of error stream has failed.", exception
                );
            } catch (IllegalStateException exception) {
                ZLog.errorWithException(
                    "Network",
                    "Read of error stream has failed.", exception
                );
            }
        }

        return false;
    }

    /**
     * Return the response code or the 0 value if the response code could not be determined.
     */
    public int responseCode() {
        if (urlConnection == null) {
            return 0;
        }

        try {
            return urlConnection.getResponseCode();
        } catch (IOException e) {
            ZLog.errorWithException(
                "Network",
                "Read of HTTP response code has failed.", e
            );
            return 0;
        }
    }

    private static native void onChunk(long callback, byte[] data, int size);

    /**
     * Iterates over the response headers as (key, value) pairs, one pair per value of a header.
     */
    public class HeaderIterator {
        private Map.Entry currentEntry;
        private Iterator entries;
        private Iterator values;
        private String currentValue;

        public String key() {
            return (String) currentEntry.getKey();
        }

        public boolean next() {
            // Read the response headers from the connection on the first call.
            if (entries == null) {
                Map<String, List<String>> headers = urlConnection != null ? urlConnection.getHeaderFields() : null;
                if (headers == null) {
                    return false;
                }
                entries = headers.entrySet().iterator();
            }

            // Continue with the remaining values of the current header.
            if (values != null && values.hasNext()) {
                currentValue = (String) values.next();
                return true;
            }

            if (entries.hasNext()) {
                currentEntry = (Map.Entry) entries.next();
                values = ((List) currentEntry.getValue()).iterator();

                // A header without values yields a null value.
                if (values.hasNext()) {
                    currentValue = (String) values.next();
                } else {
                    currentValue = null;
                }

                return true;
            }

            return false;
        }

        public String value() {
            return currentValue;
        }
    }
}
