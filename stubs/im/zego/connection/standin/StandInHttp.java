/*
 * Stand-in helper for the missing native library "ZegoConnection" (see README "stubs/"): one
 * blocking HTTP exchange over java.net, used by the shadows of this package.
 */
package im.zego.connection.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

final class StandInHttp {
    int status;
    String headers = "";
    String body = "";

    /** Sends the request; headers are "Name: value" lines. Throws on a transport failure. */
    static StandInHttp send(String method, String url, String headers, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        if (headers != null) {
            for (String line : headers.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    c.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        if (body != null && "POST".equals(method)) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        StandInHttp r = new StandInHttp();
        r.status = c.getResponseCode();
        StringBuilder h = new StringBuilder();
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            if (e.getKey() != null) {
                h.append(e.getKey()).append(": ").append(String.join(",", e.getValue())).append("\r\n");
            }
        }
        r.headers = h.toString();
        InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            in.close();
            r.body = buf.toString(StandardCharsets.UTF_8);
        }
        c.disconnect();
        return r;
    }
}
