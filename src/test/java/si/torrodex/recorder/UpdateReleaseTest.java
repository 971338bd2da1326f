/*
 * Checks the update release rules directly under Robolectric, without the host. UpdateRelease must
 * refuse a manifest whose fields are out of range or point to another place. It must also reject a
 * downloaded file or package whose length, hash or signer differs. UpdateProvider must hand out
 * only correctly named release files from the cache, and only for reading. Each refusal changes
 * one field of an otherwise valid manifest.
 */
package si.torrodex.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateReleaseTest {
    /**
     * Sixty-four lowercase hex characters that are not the digest of the test file's bytes, so
     * verifyFile's hash check has to fail.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Builds a valid manifest with one release under the key "hisleep", the key the constructor is
     * given. A non-null field overrides that one entry; null keeps the baseline.
     */
    private static JSONObject manifest(String field, Object value) throws Exception {
        JSONObject release = new JSONObject().put("packageName", "si.torrodex.hisleep").put("versionName", "1.1.0")
                .put("url", "https://updates.example/downloads/hisleep-1.1.0.apk").put("sha256", SHA)
                .put("versionCode", 2).put("size", 3).put("minSdk", 29);
        if (field != null) release.put(field, value);
        return new JSONObject().put("version", 1).put("releases", new JSONObject().put("hisleep", release));
    }

    /**
     * Any Exception counts as a refusal, including one from manifest(). fail throws an
     * AssertionError, which is not an Exception, so an accepted value still fails the test.
     */
    private static void refused(String field, Object value) {
        try {
            new UpdateRelease(manifest(field, value), "hisleep", "si.torrodex.hisleep");
            fail(field + " " + value + " was accepted");
        } catch (Exception expected) {
            // refused
        }
    }

    @Test
    public void manifestFieldsOutOfRangeAndForeignUrlsAreRefused() throws Exception {
        // The unchanged manifest must be accepted, or the refusals below would prove nothing.
        new UpdateRelease(manifest(null, null), "hisleep", "si.torrodex.hisleep");
        refused("minSdk", 20);
        // One byte past 100 MiB, that is 104,857,601 bytes, must be refused.
        refused("size", 100L * 1024 * 1024 + 1);
        refused("versionName", "1");
        // The same digest in uppercase is refused, so the hash must be given in lowercase.
        refused("sha256", SHA.toUpperCase());
        refused("packageName", "si.torrodex.other");
        // Another host, an added query string and plain http are each refused on their own.
        refused("url", "https://elsewhere.example/downloads/hisleep-1.1.0.apk");
        refused("url", "https://updates.example/downloads/hisleep-1.1.0.apk?x=1");
        refused("url", "http://updates.example/downloads/hisleep-1.1.0.apk");
    }

    @Test
    public void fileAndSignerMustMatch() throws Exception {
        File file = File.createTempFile("release", ".apk");
        file.deleteOnExit();
        // Three bytes match the manifest's size of 3, so only the hash can differ here.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        UpdateRelease release = new UpdateRelease(manifest(null, null), "hisleep", "si.torrodex.hisleep");
        try {
            release.verifyFile(file);
            fail("a file with another SHA-256 was accepted");
        } catch (Exception expected) {
            assertEquals("更新包哈希不符", expected.getMessage());
        }
        // With two bytes both length and hash differ, yet the length message comes back, so the
        // length is checked before the hash.
        Files.write(file.toPath(), new byte[]{1, 2});
        try {
            release.verifyFile(file);
            fail("a file of another length was accepted");
        } catch (Exception expected) {
            assertEquals("更新包长度不符", expected.getMessage());
        }
        release.verifyIdentity("si.torrodex.hisleep", 2, "1.1.0", 29, 35, 1, Set.of("aa"), Set.of("aa"));
        try {
            // This call is identical to the accepted one above except that the last signer set is
            // "bb" instead of "aa", so the refusal comes from the signer mismatch.
            release.verifyIdentity("si.torrodex.hisleep", 2, "1.1.0", 29, 35, 1, Set.of("aa"), Set.of("bb"));
            fail("another signer was accepted");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("签名"));
        }
        assertFalse(release.newerThan(2, 35));
        // Version code 1 is lower than the release's 2, yet the release is still not newer when
        // the second argument is 28, below the manifest's minSdk of 29.
        assertFalse(release.newerThan(1, 28));
    }

    @Test
    public void providerServesOnlyReleaseFilesReadOnly() throws Exception {
        UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class, "si.torrodex.hisleep.updates");
        // The release file goes into the cache's app-update folder; the names below are resolved
        // against what is stored there.
        File directory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "app-update");
        directory.mkdirs();
        Files.write(new File(directory, "release-2-0123456789ab.apk").toPath(), new byte[]{1, 2, 3});
        String base = "content://si.torrodex.hisleep.updates/";
        assertEquals(3, provider.openFile(Uri.parse(base + "release-2-0123456789ab.apk"), "r").getStatSize());
        // A foreign name, uppercase hex and a path with a folder must each give null from query
        // and a FileNotFoundException from openFile.
        for (String bad : new String[]{"other.apk", "release-2-0123456789AB.apk", "app-update/release-2-0123456789ab.apk"}) {
            assertNull(bad, provider.query(Uri.parse(base + bad), null, null, null, null));
            try {
                provider.openFile(Uri.parse(base + bad), "r");
                fail(bad + " was served");
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
        // Every mode that can write is refused, even for the valid release file.
        for (String mode : new String[]{"w", "rw", "rwt"}) {
            try {
                provider.openFile(Uri.parse(base + "release-2-0123456789ab.apk"), mode);
                fail(mode + " was allowed");
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }
}
