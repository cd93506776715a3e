/*
 * Parses and authenticates MDM push messages. A message is a JSON object whose "data" field holds
 * a second JSON document as a string, carrying action, osuid, timestamp and optionally nested data
 * or a transaction id. Its "signature" field holds a JSON string with the signature and its
 * algorithm name. validateMdmAction checks that the message targets this device's Android ID and
 * that the signature over the raw data string verifies against a certificate under the app's
 * conf/META-INF directory, returning the action only when both hold. The other methods extract the
 * action payload, password or transaction id from the same layout.
 */
package net.fenrirel.android.cip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class MdmMessageUtil {

    /**
     * Action names, to compare against the value validateMdmAction returns.
     */
    public static final String ACTION_ATTEST = "attest";
    public static final String ACTION_INSTALL_APPS = "installapps";
    public static final String ACTION_WIPE = "wipe";
    public static final String ACTION_SCREEN_LOCK = "screenlock";
    public static final String ACTION_CHANGE_PASSWORD = "changepassword";
    public static final String ACTION_SEND_LOGS = "sendlogs";
    public static final String ACTION_EMS_CHECK = "emscheck";
    public static final String ACTION_ECHO = "echo";
    public static final String ACTION_ADMIN_MESSAGE = "adminmessage";
    public static final String ACTION_SEND_DIAG = "senddiag";
    public static final String ACTION_SET_DEVICE_NAME = "setdevicename";

    private static final String TAG = "d1";
    
    /**
     * Field names used in the message layout and in the nested signature and data objects.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_ACTION = "action";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_OSUID = "osuid";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_SIGNATURE_ALGORITHM = "signaturealgorithm";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TRANSACTION_ID = "transactionid";
    public static final String KEY_CONTENT = "content";

    /**
     * Accepted signature algorithms; findCertificateFile maps each one to the file-name suffix of
     * the certificate that verifies it.
     */
    private static final String SIGNATURE_ALGORITHM_SHA1_DSA = "SHA1withDSA";
    private static final String SIGNATURE_ALGORITHM_SHA1_RSA = "SHA1withRSA";
    private static final String SIGNATURE_ALGORITHM_SHA256_RSA = "SHA256withRSA";
    private static final String SIGNATURE_ALGORITHM_SHA256_ECDSA = "SHA256withECDSA";
    private static final String KEY_ALGORITHM_DSA = "DSA";
    private static final String KEY_ALGORITHM_RSA = "RSA";
    private static final String KEY_ALGORITHM_EC = "EC";

    public MdmMessageUtil() {
    }

    /**
     * Example: "SHA256withRSA" maps to suffix "RSA", so a file named "CERT.RSA" matches. An
     * unknown algorithm, or a missing or non-directory path, gives null. The suffix test is
     * case-sensitive.
     */
    private static File findCertificateFile(File certDir, String signatureAlgoritm) {
        final String extension;
        if (SIGNATURE_ALGORITHM_SHA1_DSA.equals(signatureAlgoritm)) {
            extension = KEY_ALGORITHM_DSA;
        }
        else if (SIGNATURE_ALGORITHM_SHA1_RSA.equals(signatureAlgoritm) || SIGNATURE_ALGORITHM_SHA256_RSA.equals(signatureAlgoritm)) {
            extension = KEY_ALGORITHM_RSA;
        }
        else if (SIGNATURE_ALGORITHM_SHA256_ECDSA.equals(signatureAlgoritm)) {
            extension = KEY_ALGORITHM_EC;
        } else {
            extension = null;
        }

        File result = null;
        if (extension != null &&
                certDir != null && certDir.exists() && certDir.isDirectory()) {
            File[] certificates = certDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(extension);
                }
            });
            // listFiles returns null on an I/O error. With several matches the first in listing
            // order is used, and File.listFiles does not guarantee any order.
            if (certificates != null && certificates.length > 0) {
                result = certificates[0];
                if (DebugConfig.loggingEnabled && certificates.length > 1) {
                    Log.w(TAG, "number of certificate files in " + certDir.getName() + " : " + certificates.length);
                }
            }
        }
        return result;
    }

    public static String getActionData(String ebMessage) throws JSONException {
        if (DebugConfig.loggingEnabled) {
            Log.i(TAG, "SafeMoveEbMessage getActionData: ");
        }
        // "data" is a string holding JSON, so it is parsed a second time. Its own "data" member
        // must be a JSON object, or JSONException propagates to the caller.
        String data = new JSONObject(ebMessage).getString(KEY_DATA);
        String actionData = new JSONObject(data).getJSONObject(KEY_DATA).toString();

        if (DebugConfig.loggingEnabled) {
            // This is a substring test on the whole serialized payload, so any key or value
            // containing "password" suppresses logging of the payload.
            if (actionData.contains(KEY_PASSWORD)) {
                Log.i(TAG, "Action data contains password");
            } else {
                Log.i(TAG, "Action data: " + actionData);
            }
        }
        return actionData;
    }
    
    /**
     * Returns the action name, or null for a wrong device, a failed signature, a missing field or
     * a parse error. Every exception is caught here.
     */
    public static String validateMdmAction(String ebMessage, String androidId, Context context) {
        if (DebugConfig.loggingEnabled) {
            Log.i(TAG, "SafeMoveEbMessage.validateMdmAction()");
        }

        try {
            // One editor is shared by all branches, and its puts are stored only when a commit
            // runs; if an exception is thrown, the pending values are discarded.
            SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            JSONObject jsonObject = new JSONObject(ebMessage);

            String data = jsonObject.getString(KEY_DATA);
            // The signature member is itself a JSON string that is parsed again below, not a
            // nested object.
            String signature = jsonObject.getString(KEY_SIGNATURE);
            
            jsonObject = new JSONObject(data);
            String action = jsonObject.getString(KEY_ACTION);
            String osuid = jsonObject.getString(KEY_OSUID);
            String timestamp = jsonObject.getString(KEY_TIMESTAMP);

            // Action and timestamp are recorded before any check, so they are stored on a failed
            // check too, through the commit after the branches.
            preferenceEditor.putString("ebPushServiceMsgAction", action);
            preferenceEditor.putString("ebPushServiceMsgDate", timestamp);

            jsonObject = new JSONObject(signature);
            signature = jsonObject.getString(KEY_SIGNATURE);
            String signatureAlgorithm = jsonObject.getString(KEY_SIGNATURE_ALGORITHM);

            // Whole messages are logged except for password changes.
            if (DebugConfig.loggingEnabled && !action.equals(ACTION_CHANGE_PASSWORD)) {
                Log.i(TAG, "SafeMoveEbMessage: " + ebMessage);
            }

            // When the Android ID does not match, the signature-check flag is not written and
            // keeps its previous stored value.
            if (osuid != null && osuid.equals(androidId)) {
                if (verifySignature(signature, data, signatureAlgorithm, context)) {
                    preferenceEditor.putBoolean("ebPushServiceMsgSignatureCheck", true);
                    preferenceEditor.commit();
                    if (DebugConfig.loggingEnabled) {
                        Log.i(TAG, "Signature check passed for action: " + action);
                    }
                    return action;
                } else {
                    preferenceEditor.putBoolean("ebPushServiceMsgSignatureCheck", false);
                    if (DebugConfig.loggingEnabled) {
                        Log.i(TAG, "Signature check failed for action: " + action);
                    }
                }
            } else if (DebugConfig.loggingEnabled) {
                Log.i(TAG, "Android ID check failed for action: " + action);
            }
            preferenceEditor.commit();
        }
        catch (NullPointerException npe) {
            Log.e(TAG, "NullPointerException at SafeMoveEbMessage.validateMdmAction() - most probably the .safemove configuration file was not signed (?) and we are missing e.g. the /META-INF/CERT.RSA: " + npe.getMessage());
        }
        catch (Exception exception) {
            Log.e(TAG, "Exception at SafeMoveEbMessage.validateMdmAction(): ", exception);
        }
        return null;
    }
    
    /**
     * Verifies the signature over the exact bytes of the data string, encoded with the platform
     * default charset, using the first certificate in the matching file. Any exception, including
     * a bad certificate or a malformed signature, is printed and leaves the result false.
     */
    private static boolean verifySignature(String signature, String data, String algorithm, Context context) {
        boolean result = false;
        File metaInfDir = new File(context.getFilesDir() + "/conf//META-INF/");
        if (metaInfDir.exists()) {
            File certFile = findCertificateFile(metaInfDir, algorithm);
            if (certFile != null && certFile.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(certFile);
                    final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    // A file may yield several certificates; only the first one's public key is
                    // used.
                    final Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(fis);
                    if (DebugConfig.loggingEnabled && certificates.size() != 1) {
                        Log.w(TAG, "number of certificates in " + certFile.getName() + " : " + certificates.size());
                    }
                    // An empty collection makes next() throw NoSuchElementException, which the
                    // catch turns into a false result.
                    PublicKey publicKey = certificates.iterator().next().getPublicKey();
                    byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
                    Signature signatureValidation = Signature.getInstance(algorithm);
                    signatureValidation.initVerify(publicKey);
                    // These bytes must equal what the signer signed, so the data string is
                    // verified exactly as received, without re-serializing it.
                    byte[] dataBytes = data.getBytes();
                    signatureValidation.update(dataBytes, 0, dataBytes.length);
                    result = signatureValidation.verify(signatureBytes);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                try {
                    fis.close();
                } catch (IOException exception2) {
                    exception2.printStackTrace();
                }
            }
        }
        return result;
    }
    
    /**
     * Throws JSONException when the input is not JSON or has no "password" field.
     */
    public static String getPassword(String input) throws JSONException {
        if (DebugConfig.loggingEnabled) {
            Log.i(TAG, "getPassword");
        }
        return new JSONObject(input).getString(KEY_PASSWORD);
    }

    // We expect a response to contain data with a transaction ID, in the form:
    // {"signature":"<signature>","data":"{\"action\":\"emscheck\",\"transactionid\":\"1234abcd\",\"timestamp\":\"2016-01-01T00:00:00Z\"}"}
    public static String getTransactionId(String input) {
        if (DebugConfig.loggingEnabled) {
            Log.i(TAG, "getTransactionId");
        }
        try {
            JSONObject jsonObject = new JSONObject(input);
            String data = jsonObject.getString(KEY_DATA);
            jsonObject = new JSONObject(data);
            // isNull is true both for an absent key and for a JSON null, and both cases return "".
            if (jsonObject.isNull(KEY_TRANSACTION_ID)) {
                if (DebugConfig.loggingEnabled) {
                    Log.w(TAG, "No transactionId found");
                }
                return "";
            }
            return jsonObject.getString(KEY_TRANSACTION_ID);
        }
        catch (JSONException jsonException) {
            if (DebugConfig.loggingEnabled) {
                Log.e("SafeMove", "JSONException in getTransactionId: ", jsonException);
            }
        }
        // Malformed JSON, or a missing outer "data" field, also ends here with "".
        return "";
    }
}
