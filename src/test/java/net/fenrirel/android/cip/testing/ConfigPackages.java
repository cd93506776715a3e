package net.fenrirel.android.cip.testing;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.fenrirel.android.cip.SafeMoveUtils;

/**
 * Test helper for the configuration import and provisioning tests: .safemove packages, VPN
 * key .p12 files and encrypted provisioning payloads.
 */
public final class ConfigPackages {
    /** Two profiles, "office" (config.xml) and "travel" (config-travel.xml). */
    public static final String MANIFEST = "{\"allow_profile_change\":true,\"profiles\":["
            + "{\"name\":\"office\",\"elements\":[{\"type\":\"drd.ems\",\"file\":\"config.xml\"}]},"
            + "{\"name\":\"travel\",\"elements\":[{\"type\":\"drd.ems\",\"file\":\"config-travel.xml\"},"
            + "{\"type\":\"drd.pol\",\"file\":\"policy-travel.xml\"}]}]}";

    private ConfigPackages() {
    }

    /** A ZIP of name/content pairs; content is a String or a byte[]. */
    public static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object c = entries[i + 1];
                zip.write(c instanceof byte[] ? (byte[]) c : ((String) c).getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A .safemove with the two profiles of MANIFEST; each config.xml names its profile in ems_url. */
    public static byte[] safemove(Object... more) throws Exception {
        Object[] base = {
                "config.xml", "<config><ems_url>https://127.0.0.1:1/office</ems_url><logging_enabled>1</logging_enabled></config>",
                "config-travel.xml", "<config><ems_url>https://127.0.0.1:1/travel</ems_url></config>",
                "policy-travel.xml", "<policy gateway=\"127.0.0.1\"/>",
                "manifest.json", MANIFEST};
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return zip(all);
    }

    /** A PKCS#12 file with a VPN client key and its certificate from a throwaway CA. */
    public static byte[] p12(String password) throws Exception {
        TestPki pki = new TestPki("Config Test CA");
        KeyPair keys = TestPki.newKeyPair();
        X509Certificate cert = pki.sign(keys.getPublic(), "vpn-client", false, false);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("vpn", keys.getPrivate(), password.toCharArray(), new X509Certificate[] {cert, pki.caCert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /**
     * The Base64 provisioning payload (16-byte IV + ciphertext) that the app decrypts with
     * SafeMoveUtils.Crypt.decryptStatic and SafeMoveUtils.getDefaultKey(); made with the same key
     * as the app reads it (Crypt's own hexToBytes).
     */
    public static String encryptedPayload(String json) throws Exception {
        Method hexToBytes = SafeMoveUtils.Crypt.class.getDeclaredMethod("hexToBytes", String.class);
        hexToBytes.setAccessible(true);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) hexToBytes.invoke(null, SafeMoveUtils.getDefaultKey()), "AES"),
                new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(json.getBytes("UTF-8"));
        byte[] all = new byte[16 + data.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(data, 0, all, 16, data.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }
}
