/*
 * Sends a JSON body by POST with HttpURLConnection and reads the whole reply into a UTF-8 string.
 * The cookies are optional. Any status other than 200 turns into an IOException. The connection is
 * disconnected whether the call returns or throws.
 */
package it.onit.app.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers for HTTP calls made off the main thread.
 */
public class HttpUtils {

    /**
     * POSTs jsonBody as JSON, sending the given cookies, and returns the response body.
     */
    public static String Post(String url, String jsonBody, String cookies) throws IOException {
        // openConnection does not connect yet, so the method, headers and output flag must all be
        // set before getOutputStream opens the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null cookie string leaves the Cookie header out completely.
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 is accepted, so 201 or 204 also throw. getResponseCode is called a second
            // time only to build the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http error code: " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, and each chunk of up to 4096 bytes is appended
                // in order.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // This runs after the return inside the try as well as after any exception.
            connection.disconnect();
        }
    }

}
