/*
 * Drives the app's update path through the stub host. Each test sends the page's "update" call and
 * checks the lines the host prints: update status scripts, dialogs, screens opened and what the
 * installer read. The first test follows a newer release from download, through the
 * unknown-sources permission, to the installer. The other tests check the answers for the same
 * version, a foreign signer and an active recording. Tests that change the installed app quit the
 * host and build a new one.
 */
package si.torrodex.hisleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class UpdateTest extends AppTest {
    private String updates() {
        StringBuilder shown = new StringBuilder();
        // Keeps the update status scripts and every line that is not a script, such as screens,
        // dialogs and installer reports, and drops all other window. scripts.
        for (String line : printed) if (line.startsWith("window.hisleepUpdate") || !line.startsWith("window.")) shown.append(line).append('\n');
        return shown.toString();
    }

    @Test
    public void newerReleaseIsVerifiedAndHandedToTheInstaller() throws Exception {
        host.send("update", "{}");
        assertTrue(updates(), updates().contains("window.hisleepUpdate?.(\"正在下载更新 "));
        assertTrue(updates(), updates().contains("dialog: 允许 Hisleep 安装更新"));
        host.answer(true);
        String shown = updates();
        assertTrue(shown, shown.contains("screen: package:si.torrodex.hisleep#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES"));
        assertTrue(shown, shown.matches("(?s).*screen: content://si\\.torrodex\\.hisleep\\.updates/release-2-[0-9a-f]{12}\\.apk#Intent;"
                + "type=application/vnd\\.android\\.package-archive.*"));
        // The back-reference \1 requires the byte count the installer read to equal the size the
        // provider's cursor reported.
        assertTrue(shown, shown.matches("(?s).*installer: release-2-[0-9a-f]{12}\\.apk (\\d+) bytes, read \\1, sha256 .*"));
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        host.quit();
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo("si.torrodex.hisleep").setLongVersionCode(2);
        host = new si.torrodex.stub.Host(MainActivity.class, printed::add);
        host.send("update", "{}");
        assertTrue(updates(), updates().contains("window.hisleepUpdate?.(\"当前已是最新版本\",false)"));
    }

    @Test
    public void otherSignerIsRefused() throws Exception {
        host.quit();
        System.setProperty("hisleep.signer", "target/stub/stub.pem");
        try {
            host = new si.torrodex.stub.Host(MainActivity.class, printed::add);
        } finally {
            // Cleared in finally because the Host constructor reads this property, so later tests
            // get the default certificate again.
            System.clearProperty("hisleep.signer");
        }
        host.send("update", "{}");
        assertTrue(updates(), updates().contains("window.hisleepUpdate?.(\"更新失败，点击重试\",false)"));
    }

    @Test
    public void noUpdateWhileRecording() throws Exception {
        signIn("update@example.cn");
        host.send("sleep-start", "{}");
        host.answer(true);
        host.send("update", "{}");
        assertTrue(updates(), updates().contains("window.hisleepUpdate?.('请先结束录音',false)"));
        // Ends the recording started above so that it does not outlive the test.
        value("sleep-stop", "{}");
    }
}
