/*
 * Clears the app's process-wide singletons by reflection so each push test starts from a fresh
 * state, and stores a fixed Android ID for the device. It also writes a certificate-only PKCS#7
 * block to conf/META-INF/CERT.RSA and returns the matching private key. That key is what command
 * signs with, so installSigner must run before command for the signature to match the stored
 * certificate. Commands are built like the server's: the signed JSON text travels as a string next
 * to a JSON string that holds its signature.
 */
package net.fenrirel.android.cip.testing;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;


import net.fenrirel.android.cip.stubs.StandIns;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.json.JSONObject;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper for the push tests: a fresh app state (the app's singletons outlive a test's
 * Application), the device's Android ID, and MDM push commands signed like the server signs them.
 */
public final class PushTestSupport {
    /**
     * Stored by reset as the secure Android ID; tests pass it to command as osuid so the command
     * addresses this device.
     */
    public static final String ANDROID_ID = "5e1f0a2b3c4d5e6f";

    private PushTestSupport() {
    }

    /**
     * Drops the singletons before storing the ID, so any singleton built later reads this test's
     * ID and context.
     */
    public static void reset(Context context) throws Exception {
        dropSingletons();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /**
     * Same reset without touching the Android ID.
     */
    public static void clear() throws Exception {
        dropSingletons();
    }

    private static void dropSingletons() throws Exception {
        StandIns.install();
        for (String c : new String[] {"net.fenrirel.android.cip.SafeMoveMqttClient", "app.push.client.EbPushClient",
                "net.fenrirel.android.cip.MiniMdm", "net.fenrirel.android.cip.ConfigManager",
                "net.fenrirel.android.cip.config.ConfigStore", "net.fenrirel.android.cip.SafeMoveKeyStore"}) {
            // Nulls each class's static "instance", so the next use builds a new one against the
            // current test's Application.
            ReflectionHelpers.setStaticField(Class.forName(c), "instance", null);
        }
        // A binding flag left true by an earlier test would otherwise carry over into the next
        // one.
        ReflectionHelpers.setStaticField(Class.forName("app.push.client.EbPushClient"), "serviceBound", false);
    }

    /**
     * Writes the configuration's JAR signature block (conf/META-INF/CERT.RSA, PKCS#7 with the signer
     * certificate) as an imported .safemove file leaves it; returns the signer's key.
     */
    public static PrivateKey installSigner(Context context) throws Exception {
        // A new RSA 2048 key pair on each call, so every test gets its own signer.
        KeyPair keys = TestPki.newKeyPair();
        CMSSignedDataGenerator p7 = new CMSSignedDataGenerator();
        // The signer certificate is issued by a separate throwaway CA, and only this leaf goes
        // into the block, without the CA.
        p7.addCertificates(new JcaCertStore(Collections.singletonList(
                new TestPki("Config signer").sign(keys.getPublic(), "signer", false, false))));
        File dir = new File(context.getFilesDir(), "conf/META-INF");
        dir.mkdirs();
        // No signer is added and the content is absent, so the encoded SignedData carries only the
        // certificate.
        Files.write(new File(dir, "CERT.RSA").toPath(), p7.generate(new CMSAbsentContent()).getEncoded());
        return keys.getPrivate();
    }

    /** {"signature":"{signature,signaturealgorithm}","data":"{action,osuid,timestamp,transactionid,data}"} */
    public static String command(PrivateKey key, String action, String osuid, String transactionId, JSONObject data)
            throws Exception {
        // A null data becomes an empty object, so the "data" key is always present; the timestamp
        // is a fixed string.
        JSONObject d = new JSONObject().put("action", action).put("osuid", osuid).put("timestamp", "1700000000")
                .put("data", data == null ? new JSONObject() : data);
        // With a null transactionId the key is left out entirely rather than set to null.
        if (transactionId != null) {
            d.put("transactionid", transactionId);
        }
        // The signature covers exactly this text, which is also sent as "data". Re-serializing the
        // object on the receiving side could order keys differently and no longer match.
        // getBytes() uses the platform's default charset.
        String signed = d.toString();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(signed.getBytes());
        // NO_WRAP keeps the base64 signature on one line inside the JSON string.
        JSONObject signature = new JSONObject().put("signature", Base64.encodeToString(s.sign(), Base64.NO_WRAP))
                .put("signaturealgorithm", "SHA256withRSA");
        // Both values are strings holding JSON, not nested objects, so the signed text reaches the
        // verifier byte for byte.
        return new JSONObject().put("signature", signature.toString()).put("data", signed).toString();
    }
}
