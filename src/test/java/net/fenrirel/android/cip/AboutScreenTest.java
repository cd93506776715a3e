/*
 * Drives the About screen with Robolectric against a config.xml written for each test and the
 * default shared preferences, then follows its links. The first test checks the version, device
 * name and data note. It opens the licences screen from the intent that the About screen started,
 * and resolves the privacy link through the manifest to show the configured policy. The second
 * test checks the fallbacks when nothing is configured and that the policy screen then closes
 * itself.
 */
package net.fenrirel.android.cip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;

import net.fenrirel.android.cip.config.ConfigStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** J6: the About screen, its licences screen and the privacy policy screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes body inside a config element as the app's files/config.xml, replacing any earlier
     * one, then reloads ConfigStore so the next activity reads it.
     */
    private void config(String body) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "config.xml"))) {
            out.write(("<config>" + body + "</config>").getBytes("UTF-8"));
        }
        ConfigStore.reload(app);
    }

    /**
     * setup runs the activity through create, start and resume, so its views are filled.
     */
    private AboutActivity openAbout() {
        // as the drawer item R.id.about opens it
        return Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the note holds exactly one link, and returns that link.
     */
    private static URLSpan privacyLink(AboutActivity about) {
        Spanned note = (Spanned) ((TextView) about.findViewById(R.id.collectingSensitiveData)).getText();
        URLSpan[] links = note.getSpans(0, note.length(), URLSpan.class);
        assertEquals(1, links.length);
        return links[0];
    }

    @Test
    public void aboutShowsVersionNameAndNote_linksOpenLicencesAndPrivacyPolicy() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name", "Field unit 7").commit();
        // An ems_url is set, so the note reads as collecting sensitive data; the CDATA section
        // keeps the policy's HTML as text rather than as config elements.
        config("<ems_url>https://ems.invalid/</ems_url><privacy_policy><![CDATA[<html><body>Our policy</body></html>]]></privacy_policy>");

        AboutActivity about = openAbout();
        assertEquals("Version 1.0", text(about, R.id.versionNumber));
        assertEquals("Device name: Field unit 7", text(about, R.id.deviceName));
        // The note's format string takes the link text, here privacy policy.
        assertEquals(String.format(app.getString(R.string.collecting_sensitive_data), "privacy policy"),
                text(about, R.id.collectingSensitiveData));

        // the licences link opens the licences screen, which shows the licence text in its fragment
        about.findViewById(R.id.textViewLicenseInfo).performClick();
        // Robolectric records started intents rather than launching them, so the licences screen
        // is built from the captured intent.
        Intent licences = shadowOf(app).getNextStartedActivity();
        assertEquals(LicensesActivity.class.getName(), licences.getComponent().getClassName());
        LicensesActivity licensesActivity = Robolectric.buildActivity(LicensesActivity.class, licences).setup().get();
        assertEquals(app.getString(R.string.licenses_text),
                text(licensesActivity, R.id.license_dialog_license_textview));

        // the privacy link is a VIEW of the app's own scheme, which the manifest resolves to the
        // privacy policy screen; it shows the configured policy as HTML
        privacyLink(about).onClick(about.findViewById(R.id.collectingSensitiveData));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("net.fenrirel.android.cip://show-privacy-policy/"), view.getData());
        // Resolution goes through the manifest's intent filters, since the VIEW intent names no
        // class.
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull(target);
        assertEquals(PrivacyPolicyActivity.class.getName(), target.activityInfo.name);
        // Made explicit so Robolectric builds the resolved activity.
        view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, view).setup().get();
        WebView web = policy.findViewById(R.id.privacyPolicyWebView);
        // The configured policy reaches the WebView unchanged, loaded as data with a base URL.
        assertEquals("<html><body>Our policy</body></html>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
        // With a policy configured, the screen stays open.
        assertTrue(!policy.isFinishing());
    }

    @Test
    public void withoutServersOrNameOrPolicy_notCollectingNaDefaultLinkAndPolicyScreenCloses() throws Exception {
        // an empty URL counts as unset
        config("<brokerUrl></brokerUrl>");

        AboutActivity about = openAbout();
        // No device_name preference is written in this test, so N/A is shown.
        assertEquals("Device name: N/A", text(about, R.id.deviceName));
        assertEquals(String.format(app.getString(R.string.not_collecting_sensitive_data), "privacy policy"),
                text(about, R.id.collectingSensitiveData));
        // With no policy in the config, the link falls back to the default URL string resource.
        assertEquals(app.getString(R.string.default_privacy_policy_url), privacyLink(about).getURL());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("net.fenrirel.android.cip://show-privacy-policy/"))
                .setClass(app, PrivacyPolicyActivity.class);
        // Without a configured policy, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(PrivacyPolicyActivity.class, view).setup().get().isFinishing());
    }
}
