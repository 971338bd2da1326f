/*
 * Records through sleep-start and sleep-stop, then checks the saved file, its track and timing,
 * the local playback controls and deletion; it also checks that a denied microphone or a
 * signed-out user starts nothing.
 */
package si.torrodex.hisleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RecordingTest extends AppTest {
    @Test
    public void recordListPlayAndDelete() throws Exception {
        String owner = signIn("night@example.cn");
        host.send("sleep-start", "{}");
        // The first start asks for the microphone and notification permissions, and its reply
        // waits for the answer.
        assertTrue(printed.contains("dialog: permission [android.permission.RECORD_AUDIO, android.permission.POST_NOTIFICATIONS]"));
        host.answer(true);
        host.waitSeconds(3);
        JSONObject status = (JSONObject) value("sleep-status", "{}");
        assertTrue(status.getBoolean("active"));
        assertTrue(status.getDouble("seconds") > 1);
        assertTrue(SleepRecordingService.recording());
        // A second start while recording is answered with 409.
        assertEquals(409, call("sleep-start", "{}").getInt("status"));
        value("sleep-stop", "{}");
        host.waitSeconds(0.5);
        assertFalse(SleepRecordingService.recording());
        JSONObject file = ((JSONArray) value("sleep-files", "{}")).getJSONObject(0);
        assertTrue(file.getBoolean("complete"));
        // The duration is about three seconds, give or take one.
        assertEquals(3, file.getDouble("duration"), 1);
        JSONObject record = SleepStore.owned(host.activity, owner, file.getString("id"));
        // The sampler added at least two per-second points to the track.
        assertTrue(record.getJSONArray("track").length() >= 2);
        JSONArray events = record.getJSONObject("timing").getJSONArray("events");
        // The last timing event is the stop reported by the capture, and finish has set endedAt.
        assertEquals("stop", events.getJSONObject(events.length() - 1).getString("type"));
        assertFalse(record.getJSONObject("timing").isNull("endedAt"));

        String id = new JSONObject().put("id", file.getString("id")).toString();
        value("play-local", id);
        host.waitSeconds(0.6);
        assertTrue(printed.contains("window.hisleepAudio(\"playing\")"));
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("window.hisleepProgress(0.")));
        value("toggleAudio", "{}");
        assertTrue(printed.contains("window.hisleepAudio(\"paused\")"));
        value("stopAudio", "{}");
        // After stopAudio, the idle state is the second-to-last script the host ran.
        assertEquals("window.hisleepAudio(\"idle\")", host.scripts().get(host.scripts().size() - 2));
        value("sleep-delete", id);
        assertEquals(0, ((JSONArray) value("sleep-files", "{}")).length());
    }

    @Test
    public void deniedMicrophoneStartsNothing() throws Exception {
        signIn("night@example.cn");
        int asked = host.send("sleep-start", "{}");
        host.answer(false);
        // The denied request answers 403, and no service instance exists.
        assertEquals(403, new JSONObject(host.reply(asked)).getInt("status"));
        assertFalse(SleepRecordingService.recording());
        assertNull(host.service(SleepRecordingService.class));
    }

    @Test
    public void signedOutCannotRecord() throws Exception {
        assertEquals(401, call("sleep-start", "{}").getInt("status"));
    }
}
