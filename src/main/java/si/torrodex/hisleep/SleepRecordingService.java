/*
 * Runs microphone recording as a foreground service driven by three intent actions: START begins a
 * recording at once, ARM stores an owner and sets paired start and wake alarms from that owner's
 * SleepSettings, beginning at once if the current minute already lies inside the window, and WAKE
 * stops the running capture. All recording state lives in static fields guarded by the class lock,
 * so the static queries can read it from outside the service. While a capture runs, a main-thread
 * sampler appends one amplitude point per second to the record's track. When the capture reports
 * it has closed, finish marks the record complete and saves it, queues long recordings for upload,
 * and then either keeps the service in the foreground for the next armed night or stops it.
 */
package si.torrodex.hisleep;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.time.Instant;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import si.torrodex.recorder.HisleepAudio;

/**
 * Records the night in the foreground: at once on START_SLEEP, or inside the owner's SleepSettings
 * window while armed. WAKE ends the recording; stopService disarms.
 */
public final class SleepRecordingService extends Service {
    /**
     * These action names are also used for the alarm PendingIntents, so an alarm going off is
     * handled by onStartCommand exactly like a direct start.
     */
    private static final String START = "si.torrodex.hisleep.START_SLEEP";
    private static final String WAKE = "si.torrodex.hisleep.WAKE";
    private static final String ARM = "si.torrodex.hisleep.ARM";
    /**
     * A single notification id, so each foreground call replaces the text of the same
     * notification.
     */
    private static final int NOTIFICATION = 1;
    /**
     * Set by begin and cleared by finish or by a failed begin; recording() reports whether it is
     * set.
     */
    private static HisleepAudio audio;
    /**
     * The record being captured, set and cleared together with audio; Capture.state compares
     * against it by reference to ignore a replaced capture.
     */
    private static JSONObject record;
    /**
     * The owner whose schedule is armed; the empty string means disarmed, which is what armed()
     * checks.
     */
    private static String armedOwner = "";
    /**
     * The latest pause flag and message pushed through Capture.state, reported only by status.
     */
    private static boolean paused;
    private static String message = "";
    /**
     * The sampler and finish both run through this main-looper handler, so they never run at the
     * same time as each other.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Repeats every second while a capture runs, appending a pair of elapsed seconds and amplitude
     * to the record's track and creating the array on first use.
     */
    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            synchronized (SleepRecordingService.class) {
                // Returning here without reposting ends the loop once finish or a failed begin has
                // cleared audio.
                if (audio == null) return;
                try {
                    JSONArray track = record.optJSONArray("track");
                    if (track == null) record.put("track", track = new JSONArray());
                    // Seconds are rounded to one decimal: 12.34 becomes round(123.4) = 123, then
                    // 12.3.
                    track.put(new JSONArray().put(Math.round(audio.seconds() * 10) / 10.0).put(audio.amplitude()));
                    // The whole record is written every 30 samples, so a killed app loses little.
                    if (track.length() % 30 == 0) SleepStore.save(SleepRecordingService.this, record);
                } catch (Exception ignored) {
                }
            }
            // Reposting after the try means that a failed sample or save still keeps the loop
            // running.
            ui.postDelayed(this, 1000);
        }
    };

    static synchronized boolean recording() {
        return audio != null;
    }

    /**
     * Matches only the record currently in progress; finish clears record, so a finished id no
     * longer matches.
     */
    static synchronized boolean active(String id) {
        return record != null && record.optString("id").equals(id);
    }

    static synchronized boolean armed() {
        return !armedOwner.isEmpty();
    }

    /**
     * Only the owner of the current record sees it as active, with its id, seconds, pause flag and
     * message; any other owner, or an empty one, gets active false plus the armed flag.
     */
    static synchronized JSONObject status(String owner) throws Exception {
        boolean mine = record != null && !owner.isEmpty() && owner.equals(record.optString("owner"));
        JSONObject status = new JSONObject().put("active", mine).put("armed", armed());
        if (mine) {
            status.put("id", record.getString("id")).put("seconds", audio.seconds())
                    .put("paused", paused).put("message", message);
        }
        return status;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty action and owner, so none of the branches below run.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        String owner = intent == null || intent.getStringExtra("owner") == null ? "" : intent.getStringExtra("owner");
        if (START.equals(action)) {
            // Each starting branch enters the foreground before doing anything else, because a
            // service launched through getForegroundService must do so promptly.
            foreground("正在录音");
            begin(owner);
            // Sets the next night's alarms after the one that fired; at is 0 for a direct start,
            // so rearm uses the current time instead.
            rearm(intent.getLongExtra("at", 0));
        } else if (ARM.equals(action)) {
            // The notification text shows whether a recording is already running.
            foreground(recording() ? "正在录音" : "作息录音已开启");
            synchronized (SleepRecordingService.class) {
                // Stored first; on the disabled or empty-owner path below, disarm resets it again.
                armedOwner = owner;
            }
            SleepSettings settings = new SleepSettings(this, owner);
            if (owner.isEmpty() || !settings.enabled) {
                // Disarming cancels both alarms, but the service only stops when nothing is
                // recording, so switching the schedule off mid-night leaves a running capture
                // alone.
                disarm();
                if (!recording()) stopSelf();
                return START_NOT_STICKY;
            }
            int now = minuteOfDay();
            // Tests whether now falls inside the window, wrapping at midnight: with start 1380 and
            // end 420 the window is 480 minutes long; at 01:00 (60) the distance from start is
            // 120, which is less than 480, so recording begins; at 12:00 (720) it is 780, so
            // nothing starts.
            if (SleepSettings.length(settings.start, now) < SleepSettings.length(settings.start, settings.end)) {
                begin(owner);
            }
            // Both alarms are set for their next occurrence after now, whether or not recording
            // has just begun.
            schedule(settings, owner, System.currentTimeMillis());
        } else if (WAKE.equals(action)) {
            HisleepAudio current;
            synchronized (SleepRecordingService.class) {
                // The reference is copied under the lock and stop is called outside it, so the
                // lock isn't held while the capture stops.
                current = audio;
            }
            // Stopping only asks the capture to end; the record is finished later, when the
            // capture reports closed.
            if (current != null) current.stop();
            else if (!armed()) stopSelf();
            rearm(intent.getLongExtra("at", 0));
        }
        return START_NOT_STICKY;
    }

    /**
     * Creates and saves a new record, then starts capturing into an .opus file named after the
     * record's id. It does nothing when a capture is already running or the owner is empty, so a
     * repeated START, or an ARM inside the window, does not open a second capture.
     */
    private void begin(String owner) {
        synchronized (SleepRecordingService.class) {
            if (audio != null || owner.isEmpty()) return;
            try {
                JSONObject next = SleepStore.create(owner, System.currentTimeMillis());
                SleepStore.save(this, next);
                // record is assigned only after the first save has succeeded.
                record = next;
                paused = false;
                message = "";
                audio = new HisleepAudio(this, SleepStore.file(this, next.getString("id"), ".opus"),
                        new Capture(next));
                audio.start();
            } catch (Exception error) {
                record = null;
                audio = null;
            }
        }
        // The first sample is taken one second after start; when starting failed, the service
        // stops unless a schedule still needs it for later alarms.
        if (recording()) {
            ui.postDelayed(sampler, 1000);
        } else if (!armed()) {
            stopSelf();
        }
    }

    /**
     * The record is finished on the main thread once the capture has closed its file.
     */
    private void finish(JSONObject finished, double seconds) {
        // No more track points are taken once the record is being closed.
        ui.removeCallbacks(sampler);
        synchronized (SleepRecordingService.class) {
            try {
                // Errors while writing the end fields are swallowed, so the shared state below is
                // still cleared.
                finished.put("duration", seconds).put("complete", true);
                finished.getJSONObject("timing").put("endedAt", Instant.now().toString());
                SleepStore.save(this, finished);
            } catch (Exception ignored) {
            }
            // Clears the shared state only if it still refers to this record, so a late close from
            // an older capture cannot wipe a newer one.
            if (record == finished) {
                record = null;
                audio = null;
            }
        }
        // Only recordings at least AUTO_UPLOAD_SECONDS long are queued and the sync job scheduled
        // here.
        if (seconds >= SleepStore.AUTO_UPLOAD_SECONDS) {
            try {
                SleepStore.queue(this, finished.optString("owner"), finished.optString("id"));
                SleepSyncJob.schedule(this);
            } catch (Exception ignored) {
            }
        }
        // An armed service stays in the foreground to wait for the next night's alarms; otherwise
        // it removes the notification and stops.
        if (armed()) {
            foreground("作息录音已开启");
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * A listener bound to one record: timing events are always written to that record, while state
     * updates are dropped once another record has replaced it.
     */
    private final class Capture implements HisleepAudio.Listener {
        private final JSONObject owned;

        Capture(JSONObject owned) {
            this.owned = owned;
        }

        @Override
        public void timing(String event, double seconds, String reason, long time) {
            synchronized (SleepRecordingService.class) {
                try {
                    // Each event is appended to timing.events with its type, wall-clock time,
                    // offset into the recording and reason, and the record is saved right away.
                    owned.getJSONObject("timing").getJSONArray("events").put(new JSONObject().put("type", event)
                            .put("at", Instant.ofEpochMilli(time).toString()).put("offset", seconds).put("reason", reason));
                    SleepStore.save(SleepRecordingService.this, owned);
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * OpusCapture hands its paused flag and message here.
         */
        @Override
        public void state(boolean paused, String message) {
            synchronized (SleepRecordingService.class) {
                if (record != owned) return;
                SleepRecordingService.paused = paused;
                SleepRecordingService.message = message == null ? "" : message;
            }
        }

        @Override
        public void closed(double seconds, String error) {
            // Posting moves finish onto the main-looper handler, where it runs in turn with the
            // sampler.
            ui.post(() -> finish(owned, seconds));
        }
    }

    /**
     * Sets the START alarm for the window's next start and the WAKE alarm for its next end, both
     * after the given time. Exact alarms are used unless Android 12 or later has denied them, in
     * which case inexact ones are used; either way they wake the device and may fire while it is
     * idle.
     */
    private void schedule(SleepSettings settings, String owner, long after) {
        AlarmManager alarms = getSystemService(AlarmManager.class);
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms();
        for (String action : new String[]{START, WAKE}) {
            long at = next(START.equals(action) ? settings.start : settings.end, after);
            if (exact) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(action, owner, at));
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(action, owner, at));
            }
        }
    }

    /**
     * After an alarm set for the given time has gone off, the armed owner's alarms are set again,
     * each for its next time after it.
     */
    private void rearm(long at) {
        String owner;
        synchronized (SleepRecordingService.class) {
            owner = armedOwner;
        }
        if (!owner.isEmpty()) schedule(new SleepSettings(this, owner), owner, Math.max(at, System.currentTimeMillis()));
    }

    private PendingIntent alarm(String action, String owner, long at) {
        Intent intent = new Intent(this, SleepRecordingService.class).setAction(action).putExtra("owner", owner)
                .putExtra("at", at);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // START uses getForegroundService because it starts a foreground recording, while WAKE
        // uses a plain service start; request codes 1 and 2 keep the two PendingIntents apart, and
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
        return START.equals(action) ? PendingIntent.getForegroundService(this, 1, intent, flags)
                : PendingIntent.getService(this, 2, intent, flags);
    }

    private void disarm() {
        synchronized (SleepRecordingService.class) {
            armedOwner = "";
        }
        AlarmManager alarms = getSystemService(AlarmManager.class);
        // Cancelling matches on action, component and request code but not on extras, so these
        // blank intents cancel the alarms that were set with a real owner and time.
        alarms.cancel(alarm(START, "", 0));
        alarms.cancel(alarm(WAKE, "", 0));
    }

    /**
     * The first time after the given one at that minute of the day.
     */
    private static long next(int minute, long after) {
        // Example: for minute 420 and a time of 23:30, 07:00 on the same day is not later, so one
        // day is added to reach 07:00 the next day; a time exactly equal to after also moves to
        // the next day.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(after);
        at.set(Calendar.HOUR_OF_DAY, minute / 60);
        at.set(Calendar.MINUTE, minute % 60);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= after) at.add(Calendar.DAY_OF_MONTH, 1);
        return at.getTimeInMillis();
    }

    private static int minuteOfDay() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    private void foreground(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel with the same id again is allowed, so this runs on every call.
        manager.createNotificationChannel(new NotificationChannel("sleep", "睡眠录音", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "sleep")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle(text).setOngoing(true).build();
        // The microphone foreground type is declared, which this capture needs.
        startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    @Override
    public void onDestroy() {
        // Destruction cancels both alarms and clears the armed owner, then asks any running
        // capture to stop.
        disarm();
        HisleepAudio current;
        synchronized (SleepRecordingService.class) {
            current = audio;
        }
        if (current != null) current.stop();
        super.onDestroy();
    }
}
