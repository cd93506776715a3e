package net.fenrirel.android.cip;

import android.content.Context;
import android.util.Log;

import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

/**
 * Data object holding presentation data from an X509Certificate
 */
public class CertificateInfo {


    /**
     * Fields keep "N/A" and valid stays true when no certificate is applied, for example when the
     * list is null or empty.
     */
    public boolean valid = true;

    public String summary = "N/A";

    public String issuer = "N/A";

    public String subject = "N/A";

    public String expiry = "N/A";

    public String notBefore = "N/A";

    public String serialNumber = "N/A";

    /**
     * Once setCertificate has run, this holds the notBefore of the last applied certificate. The
     * constructor loop compares against it.
     */
    private Date currentDate = null;

    private Context context;


    /**
     * Constructor initializing a certificate info for given array of certificates.
     *
     * @param context  the context
     * @param certlist array of javax.security.cert.X509Certificate instances.
     */
    public CertificateInfo(Context context, X509Certificate[] certlist) {
        this.context = context;

        if (certlist != null && certlist.length > 0) {
            for (int i = 0; i < certlist.length; i++) {
                X509Certificate cert = certlist[i];
                // The first certificate is always applied. A later one replaces it only when the
                // stored notBefore is after that certificate's notAfter.
                if (currentDate == null || currentDate.after(cert.getNotAfter())) {
                    setCertificate(cert);
                }
            }
        }
    }


    /**
     * Retrieves the CommonName value of the given X509 distinguished name.
     *
     * @param prn X500Principal containing CN
     * @return the parsed value, or if not found the full distinguished name string.
     */
    private String getCommonName(Principal prn) {
        // Splits on commas and returns the value of the last component containing "CN=". For
        // example, "O=Org, CN=host" gives "host".
        String name = prn.getName();

        String[] prnList = name.split(",");
        for (int i = 0; i < prnList.length; i++) {
            if (prnList[i].contains("CN=")) {
                name = prnList[i].split("=")[1];
            }
        }

        return name;
    }


    /**
     * Mutates this object with fields from an X509Certificate
     *
     * @param cert Certificate to be used for populating fields
     */
    private void setCertificate(X509Certificate cert) {
        if (DebugConfig.loggingEnabled) {
            Log.d("SafeMove", "DisplayCert.setCert()");
        }

        // Dates are written in UTC as 14 digits in yyyyMMddHHmmss order, followed by a Z.
        SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        gmtFormat.setTimeZone(TimeZone.getTimeZone("utc"));

        currentDate = cert.getNotAfter();
        expiry = gmtFormat.format(currentDate);

        currentDate = cert.getNotBefore();
        notBefore = gmtFormat.format(currentDate);

        this.subject = getCommonName(cert.getSubjectDN());
        summary = this.subject + " (" + SafeMoveUtils.getSubjectName(cert) + ")";

        serialNumber = cert.getSerialNumber().toString();
        issuer = getCommonName(cert.getIssuerDN());

        try {
            // valid is only ever cleared. Once any applied certificate is outside its validity
            // period at the current time, valid stays false.
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            valid = false;
        } catch (CertificateNotYetValidException e) {
            valid = false;
        }
    }
}
