/*
 * Sends one text-translation request over HTTP and reports the translated string through an
 * IExecuteCallback. translate builds a JSON body with common (app_id), business (from/to) and data
 * (Base64 of the UTF-8 text). It then signs the request by taking a SHA-256 digest of the body,
 * joining it with host, date and the request line, and putting the HMAC-SHA256 of that string,
 * keyed with appSecret, in the Authorization header. The call is enqueued on the given
 * OkHttpClient, so the callback fires after translate returns. Gson parses the response into the
 * nested classes along data.result.trans_result.dst.
 */
package im.zego.realtimetranslation.tsdk.ifly;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import im.zego.realtimetranslation.tsdk.IExecuteCallback;
import im.zego.realtimetranslation.util.Base64Codec;
import im.zego.realtimetranslation.util.Logger;

import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 文本翻译
 */
public final class TextTranslationTool {

    /**
     * One Gson instance is shared by all calls. Gson is thread-safe, so concurrent responses can
     * use it.
     */
    public static final Gson gson = new Gson();
    public static final MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");

    /**
     * The callback gets 0 and the translation when an HTTP 200 response parses. It gets -1 and
     * null when the request fails or parsing fails, and the response's code and null for other
     * statuses. Exceptions raised while building the request, such as a malformed apiUrl or a null
     * text, are rethrown unchecked instead of reaching the callback.
     */
    public static void translate(OkHttpClient client, final String apiUrl, final String appID, final String appKey, final String appSecret,
                                 final String srcLanguage, final String dstLanguage, final String text,
                                 final IExecuteCallback<String> callback) {
        try {
            JsonObject bodyObject = new JsonObject();

            JsonObject common = new JsonObject();
            common.addProperty("app_id", appID);
            bodyObject.add("common", common);

            JsonObject business = new JsonObject();
            business.addProperty("from", srcLanguage);
            business.addProperty("to", dstLanguage);
            bodyObject.add("business", business);

            JsonObject data = new JsonObject();

            // The text travels as Base64 of its UTF-8 bytes, so any script fits in the JSON
            // string.
            byte[] textByte = text.getBytes("UTF-8");
            String textBase64 = Base64Codec.encode(textByte);
            data.addProperty("text", textBase64);
            bodyObject.add("data", data);

            final String body = bodyObject.toString();

            URL url = new URL(apiUrl);

            // Locale.US keeps day and month names in English on any device. The same date string
            // goes into both the signed text and the Date header, so the two always match.
            DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            final String date = format.format(new Date());

            // The digest covers exactly these body bytes, so the body must not change after this
            // point or the signature no longer fits the request.
            byte[] bodyByte = body.getBytes("UTF-8");
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(bodyByte);
            final String digestValue = Base64Codec.encode(sha256.digest());
            final String digest = "SHA-256=" + digestValue;

            // String to sign: host, date, request line and digest
            StringBuilder builder = new StringBuilder("host: ").append(url.getHost()).append("\n")
                    .append("date: ").append(date).append("\n")
                    .append("POST ").append(url.getPath()).append(" HTTP/1.1").append("\n")
                    .append("digest: ").append(digest);

            // Only appSecret keys the HMAC. appKey is sent unhashed in the Authorization header.
            Mac hmacSha256 = Mac.getInstance("hmacsha256");
            SecretKeySpec spec = new SecretKeySpec(appSecret.getBytes("UTF-8"), "hmacsha256");
            hmacSha256.init(spec);

            byte[] rawSignature = hmacSha256.doFinal(builder.toString().getBytes("UTF-8"));
            String signature = Base64Codec.encode(rawSignature);
            // Names the signed parts in the same order as the string built above. Changing one
            // requires changing the other.
            String headers = "host date request-line digest";
            final String authorization = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
                    appKey, "hmac-sha256", headers, signature);

            // mediaType declares charset=UTF-8, so OkHttp encodes the body with the same bytes
            // that were digested.
            RequestBody requestBody = RequestBody.create(mediaType, body);
            final Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json,version=1.0")
                    .addHeader("Date", date)
                    .addHeader("Host", url.getHost())
                    .addHeader("Digest", digest)
                    .addHeader("Authorization", authorization)
                    .post(requestBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Logger.error("TextTranslationTool", "[startTranslate][onFailure] " + e.getMessage());
                    callback.onResult(-1, null);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    int status = response.code();
                    // The body is read once before the status check, so both branches can parse
                    // it. Closing the response afterwards releases the connection.
                    String result = response.body().string();
                    response.close();

                    // If any level of data.result.trans_result is missing, the resulting exception
                    // is caught and reported as -1.
                    if (200 == status) {
                        try {
                            ResponseData rd = gson.fromJson(result, ResponseData.class);
                            String content = rd.data.result.trans_result.dst;
                            callback.onResult(0, content);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(-1, null);
                        }
                    } else {
                        try {
                            Logger.error("TextTranslationTool", "[startTranslate] text:" + text + ", body:" + body + ", appID:" + appID + ", appKey:" + appKey + ", appSecret:***" + ", result:" + result + ", request:" + request + ",response:" + response);
                            // A non-JSON or empty error body makes this throw, which is reported
                            // as -1.
                            ResponseData json = gson.fromJson(result, ResponseData.class);
                            callback.onResult(json.code, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(-1, null);
                        }
                    }
                }
            });
        } catch (Throwable throwable) {
            // Rethrows the original throwable as-is, checked ones included, without declaring
            // them.
            throw sneakyThrow(throwable);
        }
    }

    @Keep
    public static class trans_result {
        public String src;
        public String dst;
    }

    @Keep
    public static class result {
        public String from;
        public String to;
        public trans_result trans_result;
    }

    @Keep
    public static class data {
        public result result;
    }

    @Keep
    public static class ResponseData {
        public int code;
        public String message;
        public String sid;
        public data data;
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged. The RuntimeException
     * return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
