/*
 * Tests IndexXmlParser.parseIndex on index.xml files written to a temporary folder. It checks the
 * application and package fields read, null for malformed XML, and that a package without a hash
 * or signature does not take them from the package before it.
 */
package net.fenrirel.android.safemoveapplicationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: the app repository's index.xml names the packages that may be installed. */
@RunWith(RobolectricTestRunner.class)
public class IndexXmlParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TemporaryFolder.newFile throws if the name already exists, so each test may call this only
     * once.
     */
    private File write(String xml) throws Exception {
        File f = tmp.newFile("index.xml");
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void readsApplicationsWithTheirPackages() throws Exception {
        // The <id> inside <package> gives packageId, while the <id> directly under <application>
        // gives the application's name.
        List<ApplicationEntry> apps = IndexXmlParser.parseIndex(false, write(
                "<repo><application><package><id>com.example.mail</id><apkname>mail.apk</apkname>"
                + "<hash>ab12</hash><sig>cd34</sig><versioncode>7</versioncode></package>"
                + "<id>Mail</id></application></repo>"));

        assertEquals(1, apps.size());
        assertEquals("Mail", apps.get(0).name);
        PackageEntry p = apps.get(0).packages.get(0);
        assertEquals("com.example.mail", p.packageId);
        assertEquals("mail.apk", p.apkName);
        // The <sig> element fills signature.
        assertEquals("cd34", p.signature);
        assertEquals(7, p.versionCode);
    }

    @Test
    public void brokenIndexGivesNull() throws Exception {
        // The closing </package> has no matching open tag, so the XML is malformed; parseIndex
        // answers null instead of throwing.
        assertNull(IndexXmlParser.parseIndex(false, write("<repo><application></package></repo>")));
    }

    /** A package listed without a hash and signature does not take those of the package before it. */
    @Test
    public void packageWithoutHashAndSignatureGetsNone() throws Exception {
        List<ApplicationEntry> apps = IndexXmlParser.parseIndex(false, write(
                "<repo><application><package><id>com.example.mail</id><apkname>mail.apk</apkname>"
                + "<hash>ab12</hash><sig>cd34</sig><versioncode>7</versioncode></package>"
                + "<package><id>com.example.mail</id><apkname>mail-8.apk</apkname><versioncode>8</versioncode></package>"
                + "<id>Mail</id></application></repo>"));

        PackageEntry second = apps.get(0).packages.get(1);
        assertEquals("mail-8.apk", second.apkName);
        assertNull(second.signature);
        // hash is an object, so the missing hash shows as a null value inside it.
        assertNull(second.hash.value);
    }
}
