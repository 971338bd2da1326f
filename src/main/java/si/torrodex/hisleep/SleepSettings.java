package si.torrodex.hisleep;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import org.json.JSONObject;

/**
 * One owner's nightly recording window and location switch, kept in a preference file of that
 * owner's own. Times are minutes of the day, 0–1439.
 */
final class SleepSettings {
    final boolean enabled;
    final int start;
    final int end;
    final boolean location;
    private final SharedPreferences preferences;

    SleepSettings(Context context, String owner) {
        preferences = context.getSharedPreferences("sleep-settings-" + Uri.encode(owner), 0);
        enabled = preferences.getBoolean("enabled", false);
        start = preferences.getInt("start", 23 * 60);
        end = preferences.getInt("end", 7 * 60);
        location = preferences.getBoolean("location", false);
    }

    void saveSchedule(boolean enabled, int start, int end) {
        preferences.edit().putBoolean("enabled", enabled).putInt("start", start).putInt("end", end).commit();
    }

    void saveLocation(boolean enabled) {
        preferences.edit().putBoolean("location", enabled).commit();
    }

    /**
     * What the page shows, with whether exact alarms are allowed and battery optimisation still
     * applies, for its two system-settings buttons.
     */
    JSONObject data(Context context) throws Exception {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PowerManager power = context.getSystemService(PowerManager.class);
        return new JSONObject().put("enabled", enabled).put("start", start).put("end", end)
                .put("location", location)
                .put("exactAlarms", Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms())
                .put("batteryOptimized", !power.isIgnoringBatteryOptimizations(context.getPackageName()));
    }

    /**
     * Minutes from start to end across midnight: 1380 to 420 gives 480.
     */
    static int length(int start, int end) {
        return ((end - start) % 1440 + 1440) % 1440;
    }
}
