/*
 * Base class for the app tests under Robolectric. Before each test it sets the hisleep.mic
 * property to a WAV file, starts a fresh stub server, and opens MainActivity in a host that
 * collects printed lines. Subclasses talk to the page through call and value, which send a typed
 * JSON payload and read the reply. signIn, record and minuteFromNow build on these for accounts,
 * recordings and schedules.
 */
package si.torrodex.hisleep;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.torrodex.stub.Host;
import si.torrodex.stub.StubServer;

/**
 * Runs the app as the start does: the stub server, the host and the device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Host host;
    /**
     * Every line the host prints, such as dialogs and page scripts, kept in order for tests to
     * search.
     */
    protected final List<String> printed = new ArrayList<>();

    @Before
    public void open() throws Exception {
        // The property holds the absolute path of the night.wav test file and is set before the
        // host starts.
        System.setProperty("hisleep.mic", new java.io.File("target/stub/night.wav").getAbsolutePath());
        server = StubServer.start();
        host = new Host(MainActivity.class, printed::add);
    }

    @After
    public void close() {
        host.quit();
        server.stop();
    }

    /** The page's call; returns the value, or the failure object with message and status. */
    protected JSONObject call(String type, String payload) throws Exception {
        // send returns a request number, and reply reads the answer to it; a null reply gives
        // null.
        String reply = host.reply(host.send(type, payload));
        return reply == null ? null : new JSONObject(reply);
    }

    protected Object value(String type, String payload) throws Exception {
        JSONObject reply = call(type, payload);
        assertNotNull(type + " answered", reply);
        // Fails with the whole reply in the message when the answer is a failure object rather
        // than a value.
        assertTrue(type + ": " + reply, reply.has("value"));
        return reply.get("value");
    }

    protected String signIn(String email) throws Exception {
        JSONObject user = (JSONObject) value("register", credentials(email, "secret123"));
        return user.getJSONObject("user").getString("id");
    }

    protected static String credentials(String email, String password) throws Exception {
        return new JSONObject().put("email", email).put("password", password).toString();
    }

    /** Records for the given seconds from sleep-start and returns the finished recording's listing. */
    protected JSONObject record(double seconds) throws Exception {
        host.send("sleep-start", "{}");
        // Answers the permission dialog if one has been printed.
        if (printed.stream().anyMatch(line -> line.startsWith("dialog:"))) host.answer(true);
        host.waitSeconds(seconds);
        value("sleep-stop", "{}");
        // Half a second lets the capture close and the record finish before the listing is read.
        host.waitSeconds(0.5);
        JSONArray files = (JSONArray) value("sleep-files", "{}");
        return files.getJSONObject(0);
    }

    protected static int minuteFromNow(int minutes) {
        Calendar now = Calendar.getInstance();
        // Wraps forward past midnight: at 23:30, adding 60 gives 1470 % 1440 = 30, which is 00:30.
        return (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes) % 1440;
    }
}
