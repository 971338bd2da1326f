/*
 * Tests the schedule calls. Saving a window arms the service and sets two alarms, and firing them
 * records one night and sets them again. A window that is already open starts recording at once.
 * Invalid windows and denied permissions are refused. The system-settings, version, back and close
 * calls reach the host.
 */
package si.torrodex.hisleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ScheduleTest extends AppTest {
    private static String schedule(int start, int end) throws Exception {
        return new JSONObject().put("enabled", true).put("start", start).put("end", end).toString();
    }

    @Test
    public void savedScheduleArmsAndItsAlarmsRecordEachNight() throws Exception {
        signIn("night@example.cn");
        // A window two to four hours ahead, so saving it must arm without starting a recording.
        int start = minuteFromNow(120), end = minuteFromNow(240);
        int saving = host.send("save-sleep-settings", schedule(start, end));
        // Answers the permission dialog that saving raises.
        host.answer(true);
        JSONObject saved = new JSONObject(host.reply(saving)).getJSONObject("value");
        assertTrue(saved.getBoolean("enabled"));
        assertEquals(start, saved.getInt("start"));
        assertTrue(SleepRecordingService.armed());
        assertFalse(SleepRecordingService.recording());
        // Two alarms are pending, one to start and one to wake.
        assertEquals(2, host.alarms().size());

        // Firing the start alarm begins a recording; after the wake alarm fires, recording has
        // stopped, but the service stays armed and both alarms are set again.
        assertTrue(host.alarm());
        host.waitSeconds(1.5);
        assertTrue(SleepRecordingService.recording());
        assertTrue(host.alarm());
        host.waitSeconds(0.5);
        assertFalse(SleepRecordingService.recording());
        assertTrue(SleepRecordingService.armed());
        assertEquals(2, host.alarms().size());
        JSONArray files = (JSONArray) value("sleep-files", "{}");
        assertTrue(files.getJSONObject(0).getBoolean("complete"));

        // Switching the schedule off disarms.
        value("save-sleep-settings", new JSONObject(schedule(start, end)).put("enabled", false).toString());
        assertFalse(SleepRecordingService.armed());
    }

    @Test
    public void openWindowStartsAtOnce() throws Exception {
        signIn("night@example.cn");
        // The window opened ten minutes ago, so the service's inside-window check starts recording
        // straight away.
        host.send("save-sleep-settings", schedule(minuteFromNow(-10), minuteFromNow(60)));
        host.answer(true);
        host.waitSeconds(0.5);
        assertTrue(SleepRecordingService.recording());
        assertEquals(409, call("sleep-start", "{}").getInt("status"));
        // Quitting the host tears the service down, and it is no longer armed.
        host.quit();
        assertFalse(SleepRecordingService.armed());
    }

    @Test
    public void refusedSettings() throws Exception {
        signIn("night@example.cn");
        JSONObject settings = (JSONObject) value("sleep-settings", "{}");
        assertFalse(settings.getBoolean("enabled"));
        // The defaults, 1380 to 420, give a window of 480 minutes.
        assertEquals(480, SleepSettings.length(settings.getInt("start"), settings.getInt("end")));
        // An empty window (300 to 300) and a seventeen-hour one (0 to 1020) are both refused with
        // 400.
        assertEquals(400, call("save-sleep-settings", schedule(300, 300)).getInt("status"));
        assertEquals(400, call("save-sleep-settings", schedule(0, 17 * 60)).getInt("status"));
        // A valid overnight window with its permission denied gets 403 and leaves nothing armed.
        int denied = host.send("save-sleep-settings", schedule(1380, 420));
        host.answer(false);
        assertEquals(403, new JSONObject(host.reply(denied)).getInt("status"));
        assertFalse(SleepRecordingService.armed());
        // Turning the location switch on asks only for coarse location.
        int location = host.send("save-sleep-settings", "{\"kind\":\"location\",\"enabled\":true}");
        assertTrue(printed.contains("dialog: permission [android.permission.ACCESS_COARSE_LOCATION]"));
        host.answer(true);
        assertTrue(new JSONObject(host.reply(location)).getJSONObject("value").getBoolean("location"));
    }

    @Test
    public void systemScreensVersionBackAndClose() throws Exception {
        // Each system-settings call prints a line with its intent action; the exact-alarm line
        // also names this package.
        value("sleep-exact-settings", "{}");
        assertTrue(printed.stream().anyMatch(line -> line.contains("REQUEST_SCHEDULE_EXACT_ALARM")
                && line.contains("package:si.torrodex.hisleep")));
        value("sleep-background-settings", "{\"target\":\"battery\"}");
        assertTrue(printed.stream().anyMatch(line -> line.contains("IGNORE_BATTERY_OPTIMIZATION_SETTINGS")));
        value("sleep-background-settings", "{\"target\":\"app\"}");
        assertTrue(printed.stream().anyMatch(line -> line.contains("APPLICATION_DETAILS_SETTINGS")));
        assertEquals("1.0.0", value("version", "{}"));
        host.back();
        assertTrue(printed.contains("window.hisleepBack()"));
        host.send("close", "{}");
        assertTrue(host.activity.isFinishing());
    }
}
