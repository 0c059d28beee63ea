// Stand-in for the Xinmei ad SDK's HTTP helper (com.xinmei.adsdk.util.NetRequest): a real GET with HttpURLConnection.
package com.xinmei.adsdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class NetRequest {
    private static final int TIMEOUT_MILLIS = 15000;

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private int code = -1;
    private String body;

    private NetRequest(String url) {
        this.url = url;
    }

    public static NetRequest create(String url) {
        return new NetRequest(url);
    }

    public NetRequest setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Sends the request on the first call and returns the HTTP status code. */
    public int getCode() throws IOException {
        execute();
        return code;
    }

    /** The response body as UTF-8 text, or null when the server sent an error status. */
    public String getBody() throws IOException {
        execute();
        return body;
    }

    private void execute() throws IOException {
        if (code != -1) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                body = readAll(connection.getInputStream());
            }
            code = status;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
