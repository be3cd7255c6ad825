/*
 * Turns a license string into a LicenseInfo that holds the app ID, Android package name, expiry
 * date and per-provider credentials. parse2 reverses the string through Base64, RSA decryption
 * with a public key built inside the method, gunzip and JSON parsing, then copies fields out of
 * named JSON sections. The microsoft, ifly and liveData sections are optional, and the fields of a
 * missing section keep their empty-string or zero defaults. Any exception in the chain ends the
 * parse with null, so a caller gets either a filled object or nothing.
 */
package im.zego.realtimetranslation.license;

import im.zego.realtimetranslation.util.Base64Codec;
import im.zego.realtimetranslation.util.CryptoUtils;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class LicenseInfo {
    public long appId;
    public String packageName;
    public Date expiredDate;

    public JSONObject credential;

    /**
     * These defaults are what callers see for any provider whose section is absent from the
     * license JSON.
     */
    public String sttKey = "";
    public String sttRegion = "";

    public String translateKey = "";
    public String translateRegion = "";

    public String iflytekSttAppId = "";
    public String iflytekSttApiSecret = "";
    public String iflytekSttApiKey = "";
    public String iflytekTranslateAppId = "";
    public String iflytekTranslateApiSecret = "";
    public String iflytekTranslateApiKey = "";
    public long liveDataSttAppId = 0;
    public String liveDataSttSecretKey = "";
    public long liveDataTranslateAppId = 0;
    public String liveDataTranslateSecretKey = "";

    // Decrypts the license with the embedded RSA public key, un-gzips it and reads its JSON; null on any failure
    public static LicenseInfo parse2(String license) {
        // Base64 text of an X.509-encoded public key, decoded below into the key that opens the
        // license.
        String key2 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDhXvJ0bHuzMmKe/naXeS9nI0uLXpqTu+KUr+upxzngaqQDxgXZCnzhvRbhzH4Ee/JaI+lokKcaMcU8xLkyRV8Taz0Z6eQVRdnxeKnnYLBZvaZdu7lJMklZ77HEPhbEz71usDaeXN+uZxSTWkHP/Vkl6UYHMtPbG14L0k4REJ9DJwIDAQAB";

        try {
            byte[] decryptKey = Base64Codec.decode(key2);
            X509EncodedKeySpec plainText = new X509EncodedKeySpec(decryptKey);


            PublicKey rsaPublicKey = null;
            // Key-building errors are only printed here, not rethrown, so control still reaches
            // the decrypt step.
            try {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                rsaPublicKey = keyFactory.generatePublic(plainText);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }

            // The layers are undone outermost first: Base64 text, then RSA, then gzip, which
            // leaves UTF-8 JSON text.
            byte[] enBytes = Base64Codec.decode(license);
            byte[] deBytes = CryptoUtils.rsaDecrypt(rsaPublicKey, enBytes);
            byte[] unGzipBytes = CryptoUtils.gunzip(deBytes);
            String json = new String(unGzipBytes, Charset.forName("UTF-8"));
            JSONObject jsonObject = new JSONObject(json);

            LicenseInfo licenseInfo = new LicenseInfo();
            // optLong falls back to 0 when appId is missing or cannot be read as a number.
            licenseInfo.appId = jsonObject.optLong("appId", 0);
            String company = jsonObject.optString("company");
            // optString returns an empty string when the key is missing, so packageName is never
            // null after a successful parse.
            licenseInfo.packageName = jsonObject.optString("android_packagename");


            String expired = jsonObject.optString("expired");


            if (expired != null) {
                // Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone; text in any
                // other form throws ParseException, and the outer catch turns that into a null
                // result.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                licenseInfo.expiredDate = formatter.parse(expired);
            }


            // optJSONObject returns null for an absent or non-object section, and the null checks
            // below rely on that.
            JSONObject google = jsonObject.optJSONObject("google");
            JSONObject microsoft = jsonObject.optJSONObject("microsoft");
            JSONObject ifly = jsonObject.optJSONObject("ifly");
            JSONObject liveData = jsonObject.optJSONObject("liveData");

            licenseInfo.credential = google.optJSONObject("Credential");

            // If the microsoft section is absent, the four Microsoft-keyed fields keep their
            // empty-string defaults.
            if (microsoft != null) {
                licenseInfo.sttKey = microsoft.optString("SttKey");
                licenseInfo.sttRegion = microsoft.optString("SttRegion");
                licenseInfo.translateKey = microsoft.optString("TranslateKey");
                licenseInfo.translateRegion = microsoft.optString("TranslateRegion");
            }

            if (ifly != null) {
                licenseInfo.iflytekSttAppId = ifly.optString("SttAPPID");
                licenseInfo.iflytekSttApiKey = ifly.optString("SttAPIKey");
                licenseInfo.iflytekSttApiSecret = ifly.optString("SttAPISecret");
                licenseInfo.iflytekTranslateAppId = ifly.optString("TranslateAPPID");
                licenseInfo.iflytekTranslateApiKey = ifly.optString("TranslateAPIKey");
                licenseInfo.iflytekTranslateApiSecret = ifly.optString("TranslateAPISecret");
            }

            if (liveData != null) {
                // Both app IDs fall back to 0 when they are missing or not numeric, matching the
                // field defaults.
                licenseInfo.liveDataSttAppId = liveData.optLong("SttAPPID", 0);
                licenseInfo.liveDataSttSecretKey = liveData.optString("SttSecretKey");
                licenseInfo.liveDataTranslateAppId = liveData.optLong("TranslateAPPID", 0);
                licenseInfo.liveDataTranslateSecretKey = liveData.optString("TranslateSecretKey");
            }
            return licenseInfo;

        } catch (Exception e) {
            return null;
        }
    }


}
