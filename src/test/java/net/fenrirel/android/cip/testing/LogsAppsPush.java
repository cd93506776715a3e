package net.fenrirel.android.cip.testing;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Base64;

import net.fenrirel.android.cip.UpdaterService;

import org.json.JSONObject;

/**
 * Test helper for the log and app-install jobs: a push command signed the way the management server
 * signs it, with the signer's certificate where an imported configuration puts it
 * (files/conf/META-INF/CERT.RSA) and this device's Android ID as the command's osuid.
 */
public final class LogsAppsPush {
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";
    private final TestPki signer;

    public LogsAppsPush(Context context) throws Exception {
        signer = new TestPki("MDM signer");
        File dir = new File(context.getFilesDir(), "conf/META-INF");
        dir.mkdirs();
        Files.write(new File(dir, "CERT.RSA").toPath(), TestPki.pem(signer.caCert).getBytes(StandardCharsets.US_ASCII));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** The intent SafeMoveEbPushHandler starts UpdaterService with for this command. */
    public Intent command(Context context, String action, String transactionId, JSONObject data) throws Exception {
        JSONObject d = new JSONObject().put("action", action).put("osuid", ANDROID_ID)
                .put("timestamp", "2024-01-01T00:00:00Z").put("data", data);
        if (transactionId != null) {
            d.put("transactionid", transactionId);
        }
        String signed = d.toString();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(signer.caKeys.getPrivate());
        s.update(signed.getBytes());
        String signature = new JSONObject().put("signature", Base64.getEncoder().encodeToString(s.sign()))
                .put("signaturealgorithm", "SHA256withRSA").toString();
        return new Intent(context, UpdaterService.class).setAction("net.fenrirel.cip.ACTION_EB_PUSH_MESSAGE")
                .putExtra("eb_msg_content", new JSONObject().put("signature", signature).put("data", signed).toString());
    }
}
