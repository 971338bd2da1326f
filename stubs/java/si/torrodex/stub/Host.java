/*
 * Stand-in for Android, the host program: it runs MainActivity under Robolectric and plays the
 * host's part only: the activity's lifecycle, the page's calls into the bridge, the permission
 * dialogs, and running the services, jobs and alarms that the app asks for.
 */
package si.torrodex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobService;

public final class Host {
    public final Activity activity;
    private final ActivityController<? extends Activity> controller;
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Consumer<String> out;
    private ShadowActivity.PermissionsRequest dialog;
    private ShadowActivity.PermissionsRequest lastAsked;
    private Intent permissionScreen;
    private AlertDialog shownAlert;
    private boolean returning;
    private int printed;
    private int nextId = 1;
    private int startId = 1;

    public Host(Class<? extends Activity> main, Consumer<String> out) {
        this.out = out;
        Device.install();
        synchronized (PageShadow.SCRIPTS) {
            PageShadow.SCRIPTS.clear();
        }
        // Android knows an installed app's signer: here, the release key's certificate.
        try {
            shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                    .signingInfo = PackageParserShadow.signingInfo(System.getProperty("hisleep.signer", "stubs/release-cert.pem"));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        controller = Robolectric.buildActivity(main).setup();
        activity = controller.get();
        settle();
    }

    /** The page's call HisleepNative.send(id, type, payload), made on the bridge's own thread. */
    public int send(String type, String payload) {
        int id = nextId++;
        Object bridge = shadowOf(page()).getJavascriptInterface("HisleepNative");
        Thread caller = new Thread(() -> {
            try {
                bridge.getClass().getMethod("send", int.class, String.class, String.class).invoke(bridge, id, type, payload);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }, "JavaBridge");
        caller.start();
        try {
            caller.join();
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
        String reply = "window.hisleepReply(" + id + ",";
        long deadline = System.currentTimeMillis() + 15_000, quiet = System.currentTimeMillis() + 1_500;
        int seen = scripts().size();
        while (System.currentTimeMillis() < deadline) {
            settle();
            if (dialog != null || scripts().stream().anyMatch(script -> script.startsWith(reply))) break;
            if (scripts().size() != seen) {
                seen = scripts().size();
                quiet = System.currentTimeMillis() + 1_500;
            } else if (System.currentTimeMillis() > quiet && jobs.isEmpty()) {
                break;
            }
            pause(20);
        }
        settle();
        return id;
    }

    /** The reply script that the app evaluated for call id, or null. */
    public String reply(int id) {
        String prefix = "window.hisleepReply(" + id + ",";
        for (String script : scripts()) if (script.startsWith(prefix)) return script.substring(prefix.length(), script.length() - 1);
        return null;
    }

    /** Answers the open permission dialog. */
    public void answer(boolean allow) {
        ShadowActivity.PermissionsRequest open = dialog;
        if (open == null && shownAlert != null && shownAlert.isShowing()) {
            shownAlert.getButton(allow ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            settle();
            return;
        }
        if (open == null) {
            out.accept("(no dialog is open)");
            return;
        }
        dialog = null;
        int[] results = new int[open.requestedPermissions.length];
        // Every requested permission gets the same answer, whereas Android's dialogs let the user
        // grant or deny each permission on its own.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(application).grantPermissions(open.requestedPermissions);
        // The answer comes back as Android sends it: the permission screen's result.
        shadowOf(activity).receiveResult(permissionScreen, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, open.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    /** Lets time pass: the main thread's clock moves with the real one, and due jobs and alarms run. */
    public void waitSeconds(double seconds) {
        long steps = Math.round(seconds * 10);
        for (long step = 0; step < steps; step++) {
            pause(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runJobs();
            AlarmManager alarms = application.getSystemService(AlarmManager.class);
            ShadowAlarmManager.ScheduledAlarm due = shadowOf(alarms).peekNextScheduledAlarm();
            // At most one due alarm fires per 100 ms step, and only while waitSeconds runs.
            // Android delivers every due alarm at its time.
            if (due != null && due.getTriggerAtMs() <= System.currentTimeMillis()) shadowOf(alarms).fireAlarm(due);
            settle();
        }
    }

    /** Sets off the app's next alarm as if its time had come; false when none is set. */
    public boolean alarm() {
        AlarmManager alarms = application.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
        if (next == null) return false;
        out.accept("alarm: " + shadowOf(next.operation).getSavedIntent().getAction());
        shadowOf(alarms).fireAlarm(next);
        settle();
        return true;
    }

    public List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(application.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** A page request for https://hisleep.local + path through the WebViewClient. */
    public String get(String path) throws Exception {
        Uri url = Uri.parse("https://hisleep.local" + path);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceResponse response = shadowOf(page()).getWebViewClient().shouldInterceptRequest(page(), request);
        String body = "";
        try (InputStream data = response.getData()) {
            if (data != null) body = new String(data.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A response made without a status is a 200 to the WebView.
        int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        return status + " " + response.getMimeType() + "\n" + body;
    }

    public void back() {
        activity.onBackPressed();
        settle();
    }

    /** The app leaves the screen and comes back to it. */
    public void resume() {
        controller.pause().stop().restart().start().resume();
        settle();
    }

    public void quit() {
        // Started services are destroyed along with the activity here. On Android a started
        // service keeps running after its activity is destroyed until it is stopped.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        // Work that the stopped services hand back to the main thread still runs before the end.
        for (int step = 0; step < 20; step++) {
            pause(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    public List<String> scripts() {
        synchronized (PageShadow.SCRIPTS) {
            return new ArrayList<>(PageShadow.SCRIPTS);
        }
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : service.get();
    }

    /** Runs what is ready on the main thread and the services' starts and stops, and reports the screen. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = false;
            ShadowApplication shadow = shadowOf(application);
            for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                    moved = true;
                }
            }
            Intent stopped;
            while ((stopped = shadow.getNextStoppedService()) != null) {
                ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
                if (service != null) service.destroy();
                moved = true;
            }
            Intent started;
            while ((started = shadow.getNextStartedService()) != null) {
                startService(started);
                moved = true;
            }
            Intent screen;
            while ((screen = shadowOf(activity).getNextStartedActivity()) != null) {
                // The permission dialog is reported below, not as a screen.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.getAction())) {
                    permissionScreen = screen;
                    continue;
                }
                out.accept("screen: " + screen.toUri(0));
                if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(screen.getAction())) {
                    // The user allows this source in the system settings and comes back.
                    shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
                    returning = true;
                } else if ("application/vnd.android.package-archive".equals(screen.getType())) {
                    // Nothing is installed: the stub only reports what the installer would read.
                    // Android's package installer goes on to parse and install the package.
                    out.accept("installer: " + installer(screen.getData()));
                }
                moved = true;
            }
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing() && alert != shownAlert) {
                shownAlert = alert;
                out.accept("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
            }
            if (returning) {
                returning = false;
                controller.pause().stop().restart().start().resume();
                moved = true;
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && asked != lastAsked) {
                lastAsked = asked;
                dialog = asked;
                out.accept("dialog: permission " + Arrays.toString(asked.requestedPermissions));
            }
            List<String> all = scripts();
            for (; printed < all.size(); printed++) out.accept(all.get(printed));
            if (!moved) return;
        }
    }

    /** What the system installer reads through the app's content URI: name, size and SHA-256. */
    private String installer(Uri uri) {
        try (android.database.Cursor row = application.getContentResolver().query(uri, null, null, null, null);
             InputStream input = application.getContentResolver().openInputStream(uri)) {
            row.moveToFirst();
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] data = input.readAllBytes();
            StringBuilder sha = new StringBuilder();
            for (byte item : digest.digest(data)) sha.append(String.format("%02x", item & 0xff));
            return row.getString(0) + " " + row.getLong(1) + " bytes, read " + data.length + ", sha256 " + sha;
        } catch (Exception error) {
            return "cannot read " + uri + ": " + error;
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, startId++);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    private final List<ServiceController<? extends JobService>> jobs = new ArrayList<>();

    /** Runs each scheduled job; one that asks to be rescheduled is scheduled again for a later wait. */
    @SuppressWarnings("unchecked")
    private void runJobs() {
        JobScheduler scheduler = application.getSystemService(JobScheduler.class);
        for (ServiceController<? extends JobService> job : new ArrayList<>(jobs)) {
            ShadowJobService shadow = shadowOf(job.get());
            if (!shadow.getIsJobFinished()) continue;
            jobs.remove(job);
            JobInfo info = (JobInfo) job.getIntent().getParcelableExtra("job", JobInfo.class);
            // A job that asks to be rescheduled is queued again without the backoff delay that
            // Android applies.
            if (shadow.getIsRescheduleNeeded() && scheduler.getPendingJob(info.getId()) == null) scheduler.schedule(info);
            job.destroy();
        }
        // Pending jobs start at once, ignoring their constraints and delays, and only while no
        // earlier job is still running, so one job runs at a time. Android's JobScheduler waits
        // for a job's constraints and can run several jobs together.
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            if (!jobs.isEmpty()) return;
            scheduler.cancel(info.getId());
            try {
                ServiceController<? extends JobService> job = Robolectric.buildService(
                        (Class<? extends JobService>) Class.forName(info.getService().getClassName()),
                        new Intent().putExtra("job", info)).create();
                jobs.add(job);
                job.get().onStartJob(parameters(info.getId()));
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    private static JobParameters parameters(int id) throws Exception {
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length < 3) continue;
            Object[] values = new Object[types.length];
            for (int index = 0; index < types.length; index++) {
                // Each int argument gets the job id, each boolean false and each object null. A
                // job reading its extras therefore gets null here, where Android passes the extras
                // set in its JobInfo.
                values[index] = types[index] == int.class ? (Object) id : types[index] == boolean.class ? (Object) false : null;
            }
            constructor.setAccessible(true);
            return (JobParameters) constructor.newInstance(values);
        }
        throw new IllegalStateException("no JobParameters constructor");
    }

    private WebView page() {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
    }
}
