/*
 * Checks registering, logging in, reading the account and logging out through the page's calls,
 * along with the messages and statuses returned when registration or login is refused.
 */
package si.torrodex.hisleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends AppTest {
    @Test
    public void registerLoginAccountAndLogout() throws Exception {
        String first = signIn("first@example.cn");
        String second = signIn("second@example.cn");
        assertNotEquals(first, second);
        // Logging in again with the first account's credentials returns that account's id, so
        // registering a second account left the first intact.
        JSONObject again = (JSONObject) value("login", credentials("first@example.cn", "secret123"));
        assertEquals(first, again.getJSONObject("user").getString("id"));
        JSONObject account = (JSONObject) value("account", "{}");
        assertEquals("first@example.cn", account.getJSONObject("user").getString("email"));
        value("logout", "{}");
        // After logout, account is an empty object and the locally stored owner is the empty
        // string.
        assertEquals(0, ((JSONObject) value("account", "{}")).length());
        assertEquals("", MainActivity.localOwner(host.activity));
    }

    @Test
    public void refusedRegistrationAndLogin() throws Exception {
        signIn("first@example.cn");
        // A taken email, a short password and an address without an at sign are each refused, each
        // with its own message.
        JSONObject taken = call("register", credentials("first@example.cn", "secret123"));
        assertEquals("该邮箱已注册，请直接登录。", taken.getString("message"));
        assertEquals("密码需为 8–128 个字符。", call("register", credentials("new@example.cn", "short")).getString("message"));
        assertEquals("请输入有效邮箱。", call("register", credentials("no-at-sign", "secret123")).getString("message"));
        JSONObject wrong = call("login", credentials("first@example.cn", "not-the-password"));
        // A wrong password comes back as a failure with status 400.
        assertEquals(400, wrong.getInt("status"));
        // A refused login keeps the session that was there.
        assertTrue(((JSONObject) value("account", "{}")).has("user"));
    }
}
