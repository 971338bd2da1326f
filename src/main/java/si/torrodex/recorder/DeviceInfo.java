/*
 * Builds a JSON description of the recording device and records which audio inputs were used
 * during a recording. snapshot creates the object with fixed header fields, a UTC capture time and
 * trimmed device fields. input is then called on that same object and appends to its inputs array.
 * Both methods swallow every exception, so a failure leaves a partly filled object instead of
 * throwing.
 */
package si.torrodex.recorder;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceInfo {
    static JSONObject snapshot(Context context, long created) {
        JSONObject object = new JSONObject();
        try {
            // A new formatter is made on each call and pinned to UTC, so the literal Z at the end
            // of the pattern is accurate.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            object.put("version", 1).put("role", "recording").put("client", "android")
                    .put("capturedAt", dateFormat.format(new Date(created)));
            put(object, "brand", Build.MANUFACTURER);
            put(object, "model", Build.MODEL);
            put(object, "osName", "Android");
            put(object, "osVersion", Build.VERSION.RELEASE);
            // If the package lookup fails, the catch below returns the object without appVersion;
            // fields put earlier stay.
            put(object, "appVersion", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception reason) {
        }
        return object;
    }

    private static void put(JSONObject object, String key, String value) throws JSONException {
        // Null, blank and "unknown" (in any letter case) values are left out entirely; the rest
        // are trimmed and cut to at most 160 characters.
        if (value == null || value.trim().isEmpty() || "unknown".equalsIgnoreCase(value.trim()))
            return;
        object.put(key, value.trim().substring(0, Math.min(160, value.trim().length())));
    }

    /**
     * Synchronized so two callers cannot both create the inputs array or both append past the
     * duplicate check at once.
     */
    static synchronized void input(JSONObject device, AudioDeviceInfo input, double offset) {
        if (input == null) return;
        try {
            int type = input.getType();
            String group = type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLE_HEADSET ? "蓝牙麦克风"
                    : type == AudioDeviceInfo.TYPE_WIRED_HEADSET ? "有线耳机麦克风"
                    : type == AudioDeviceInfo.TYPE_USB_DEVICE
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET ? "USB麦克风"
                    : type == AudioDeviceInfo.TYPE_BUILTIN_MIC ? "内置麦克风"
                    : "其他录音输入";
            String name = String.valueOf(input.getProductName());
            if (name.length() > 160) name = name.substring(0, 160);
            JSONArray inputs = device.optJSONArray("inputs");
            if (inputs == null) {
                inputs = new JSONArray();
                device.put("inputs", inputs);
            }
            // Only the last entry is compared, so inputs A, A, B give two entries, while A, B, A
            // give three.
            if (inputs.length() > 0) {
                JSONObject previous = inputs.getJSONObject(inputs.length() - 1);
                if (previous.optString("name").equals(name) && previous.optString("type").equals(group))
                    return;
            }
            // The list stops growing at 32 entries and later changes are dropped. A negative
            // offset is stored as 0, and an empty product name falls back to the type label.
            if (inputs.length() < 32)
                inputs.put(new JSONObject().put("offset", Math.max(0d, offset))
                        .put("name", name.isEmpty() ? group : name).put("type", group));
        } catch (Exception reason) {
        }
    }
}
