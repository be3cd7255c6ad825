/*
 * Stand-in for the Microsoft Translator REST API (api.cognitive.microsofttranslator.com/translate),
 * reached through HostProxy (see README "stubs/"). It checks the subscription key header and answers
 * the JSON list the code parses, with the text tagged by its target code.
 */
package standin;

import java.io.IOException;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MicrosoftStandIn extends Dispatcher {
    private final String key;
    public final MockWebServer server;

    public MicrosoftStandIn(String key) throws IOException {
        this.key = key;
        server = HostProxy.https("api.cognitive.microsofttranslator.com");
        server.setDispatcher(this);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!key.equals(request.getHeader("Ocp-Apim-Subscription-Key"))) {
            return new MockResponse().setResponseCode(401).setBody("{\"error\":{\"code\":401000}}");
        }
        String to = request.getRequestUrl().queryParameter("to");
        try {
            JSONArray items = new JSONArray(request.getBody().readUtf8());
            JSONArray reply = new JSONArray();
            for (int i = 0; i < items.length() && to != null; i++) {
                // The real API returns translations, but this stub echoes each item's Text with a
                // "[to] " prefix, so to=de with "hi" gives "[de] hi".
                reply.put(new JSONObject().put("translations", new JSONArray().put(new JSONObject()
                        .put("to", to).put("text", "[" + to + "] " + items.getJSONObject(i).getString("Text")))));
            }
            return to == null ? new MockResponse().setResponseCode(400).setBody("{\"error\":{\"code\":400036}}")
                    : new MockResponse().setBody(reply.toString());
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody("{\"error\":{\"code\":400074}}");
        }
    }
}
