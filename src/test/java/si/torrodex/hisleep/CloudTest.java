/*
 * Tests uploading recordings to the stub server and reading them back: uploads in parts and sync
 * counts, resuming after a failed part, a session a restarted server no longer knows, cloud
 * reports and their cache files, level bins and their server cache, clip playback, and the rule
 * that the report cache belongs to the signed-in account. The uploaded helper records, asks for a
 * sync and waits for the host to run the job. Starting a new StubServer drops the old one's
 * recordings and sessions.
 */
package si.torrodex.hisleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import si.torrodex.stub.StubServer;

public class CloudTest extends AppTest {
    private static String id(String id) throws Exception {
        return new JSONObject().put("id", id).toString();
    }

    /** Records for seconds, queues it with sleep-sync and lets the host run the upload job. */
    private String uploaded(double seconds) throws Exception {
        String id = record(seconds).getString("id");
        value("sleep-sync", id(id));
        // 1.5 seconds gives the host time to run the scheduled upload job.
        host.waitSeconds(1.5);
        return id;
    }

    @Test
    public void syncUploadsInPartsAndSyncAllCounts() throws Exception {
        signIn("cloud@example.cn");
        String id = uploaded(3);
        JSONObject file = ((JSONArray) value("sleep-files", "{}")).getJSONObject(0);
        assertTrue(file.toString(), file.getBoolean("uploaded"));
        assertFalse(file.getBoolean("queued"));
        // A three-second recording goes up in three PUT requests to its upload, followed by a PUT
        // of its track.
        assertEquals(3, server.requests.stream().filter(line -> line.startsWith("PUT /api/uploads/" + id)).count());
        assertTrue(server.requests.contains("PUT /api/recordings/" + id + "/track"));
        // With everything uploaded, sync-all finds nothing to queue; one more one-second recording
        // makes the count 1.
        assertEquals(0, ((JSONObject) value("sleep-sync-all", "{}")).getInt("count"));
        record(1);
        assertEquals(1, ((JSONObject) value("sleep-sync-all", "{}")).getInt("count"));
    }

    @Test
    public void cutOffUploadResumesAndRefusedSessionIsNotRetried() throws Exception {
        signIn("cloud@example.cn");
        String id = record(3).getString("id");
        // The stub fails part 2 of this upload, so the job has to run again.
        server.failPart = 2;
        value("sleep-sync", id(id));
        host.waitSeconds(2);
        assertTrue(((JSONArray) value("sleep-files", "{}")).getJSONObject(0).getBoolean("uploaded"));
        // The failed run is retried with a new plan; the part that went through before the cut is
        // not sent again.
        assertEquals(2, server.requests.stream().filter(line -> line.equals("POST /api/uploads")).count());
        assertEquals(1, server.requests.stream().filter(line -> line.equals("PUT /api/uploads/" + id + "?part=1")).count());
        // Part 2 shows up twice: once for the failed attempt and once for the retry.
        assertEquals(2, server.requests.stream().filter(line -> line.equals("PUT /api/uploads/" + id + "?part=2")).count());

        String second = record(1).getString("id");
        // The restarted server no longer knows the session, so the upload is refused.
        server.stop();
        server = StubServer.start();
        value("sleep-sync", id(second));
        host.waitSeconds(2);
        // The new server sees no part of the second recording and exactly one attempt to open an
        // upload, so the refusal was not retried.
        assertFalse(server.requests.stream().anyMatch(line -> line.contains("/api/uploads/" + second)));
        assertEquals(server.requests.toString(), 1, server.requests.stream().filter(line -> line.equals("POST /api/uploads")).count());
        assertFalse(((JSONArray) value("sleep-files", "{}")).getJSONObject(0).getBoolean("uploaded"));
    }

    @Test
    public void recordsReportLevelsAndClips() throws Exception {
        signIn("cloud@example.cn");
        String id = uploaded(5);
        JSONArray records = (JSONArray) value("records", "{}");
        assertEquals(1, records.length());
        assertEquals(id, records.getJSONObject(0).getString("id"));

        JSONObject report = (JSONObject) value("report", id(id));
        JSONArray events = report.getJSONArray("sleepEvents");
        assertEquals(1, events.length());
        JSONObject loud = events.getJSONObject(0);
        // The single loud event starts about two seconds in, give or take one second.
        assertEquals(2, loud.getDouble("start"), 1);
        // host.get returns a status line, a newline and then the body; the body of the cached
        // history file must equal the report.
        assertEquals(new JSONObject(host.get("/history-cache/" + id + ".json").split("\n", 2)[1]).toString(), report.toString());
        // An id with no cached report gives a body of null.
        assertTrue(host.get("/history-cache/00000000-0000-0000-0000-000000000000.json").endsWith("\nnull"));

        String revision = String.valueOf(report.get("revision"));
        String levels = new JSONObject().put("id", id).put("revision", revision).toString();
        // The first levels call returns one bin. The count of two server cache requests shows that
        // the repeat with the same revision made no request, while the different revision fetched
        // again.
        assertEquals(1, ((JSONObject) value("sleep-levels", levels)).getJSONArray("bins").length());
        value("sleep-levels", levels);
        value("sleep-levels", new JSONObject(levels).put("revision", "other").toString());
        assertEquals(2, server.requests.stream().filter(line -> line.endsWith("/sleep-levels-cache")).count());

        // Plays a two-second clip from the loud event; the page must then receive the loading,
        // playing and finished states and a progress of 1.
        value("play", new JSONObject().put("id", id).put("start", loud.getDouble("start")).put("length", 2).toString());
        host.waitSeconds(3);
        String audio = String.join("\n", printed);
        for (String state : new String[]{"loading", "playing", "finished"}) {
            assertTrue(state, audio.contains("window.hisleepAudio(\"" + state + "\")"));
        }
        assertTrue(audio.contains("window.hisleepProgress(1)"));
        // Clip lengths of 0 and 61 are both refused with status 400.
        assertEquals(400, call("play", new JSONObject().put("id", id).put("start", 0).put("length", 0).toString()).getInt("status"));
        assertEquals(400, call("play", new JSONObject().put("id", id).put("start", 0).put("length", 61).toString()).getInt("status"));
    }

    @Test
    public void recordsWithoutSleepMarkersAreLeftOut() throws Exception {
        String owner = signIn("cloud@example.cn");
        String id = uploaded(1);
        // Removing sleepMarkers from the server's copy hides the recording from records, while the
        // user stays signed in.
        server.recordings.get(id).getJSONObject("record").getJSONObject("timing").remove("sleepMarkers");
        assertEquals(0, ((JSONArray) value("records", "{}")).length());
        assertEquals(owner, MainActivity.localOwner(host.activity));
    }

    @Test
    public void reportCacheBelongsToTheSignedInAccount() throws Exception {
        String owner = signIn("cloud@example.cn");
        String id = uploaded(1);
        value("report", id(id));
        JSONObject cache = new JSONObject().put("user", new JSONObject().put("id", owner))
                .put("list", new JSONArray().put(new JSONObject().put("id", id)));
        value("save-report-cache", cache.toString());
        assertEquals(cache.toString(), host.get("/report-cache.json").split("\n", 2)[1]);
        cache.getJSONObject("user").put("id", "someone-else");
        // The page may save a report cache only under the signed-in user's id; any other id gets
        // status 400.
        assertEquals(400, call("save-report-cache", cache.toString()).getInt("status"));
        value("logout", "{}");
        // Logout empties the report cache and the recording's history cache.
        assertTrue(host.get("/report-cache.json").endsWith("\n{}"));
        assertTrue(host.get("/history-cache/" + id + ".json").endsWith("\nnull"));
    }

    @Test
    public void forgottenSessionSignsOut() throws Exception {
        String owner = signIn("cloud@example.cn");
        record(1);
        value("save-report-cache", new JSONObject().put("user", new JSONObject().put("id", owner)).toString());
        // After the restart the session is unknown: account returns 401, the local file list is
        // empty and the report cache is cleared, so the account has been signed out locally.
        server.stop();
        server = StubServer.start();
        assertEquals(401, call("account", "{}").getInt("status"));
        assertEquals(0, ((JSONArray) value("sleep-files", "{}")).length());
        assertTrue(host.get("/report-cache.json").endsWith("\n{}"));
    }
}
