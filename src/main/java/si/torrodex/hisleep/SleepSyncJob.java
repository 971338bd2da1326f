/*
 * Runs a scheduled background job that uploads queued sleep recordings to a web service in
 * resumable parts. onStartJob runs a Transfer on a single worker thread; the Transfer claims
 * records one at a time from SleepStore.next, uploads each, and reports the result through
 * SleepStore.finish. The outcome is posted back to the main thread, which ends the job, asks for a
 * retry after failures other than a rejected session, and may schedule a follow-up run. onStopJob
 * cancels the Transfer and drops any open connection.
 */
package si.torrodex.hisleep;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SleepSyncJob extends JobService {
    private static final int JOB_ID = 701;
    private static final String ORIGIN = "https://sleepsync.example";
    /**
     * One shared worker thread means two transfers in the same process never run at the same time;
     * a later one waits for the earlier one.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Identifies the current run; only the run still stored here may call jobFinished, which is
     * how a stopped run's late result is ignored.
     */
    private Transfer active;

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Returns early while a job with this id is pending, so repeated calls do not stack jobs;
        // the job needs any network, survives reboots and backs off exponentially from 30 seconds
        // on retry.
        if (scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, SleepSyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        Transfer transfer = new Transfer(this);
        active = transfer;
        EXECUTOR.execute(() -> {
            boolean retry;
            try {
                transfer.run();
                retry = false;
            } catch (Exception error) {
                // A rejected session is not retried, since another attempt would use the same
                // credentials; any other failure, including a cancel, asks the scheduler to retry.
                retry = !(error instanceof SessionExpired);
            }
            boolean failed = retry;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active != transfer) return;
                active = null;
                jobFinished(parameters, failed);
                // No follow-up is scheduled after a failure or when there was no usable account.
                if (!failed && !transfer.authRejected) {
                    // Records queued while this run was going need another job.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        for (JSONObject item : SleepStore.list(this, MainActivity.localOwner(this))) {
                            if (item.optBoolean("queued") && !item.optBoolean("uploaded")) {
                                schedule(this);
                                break;
                            }
                        }
                    }, 250);
                }
            });
        });
        // Returning true tells the system the work continues on the worker thread until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Transfer transfer = active;
        if (transfer != null) transfer.stop();
        active = null;
        // Clearing active makes the worker's posted callback return without calling jobFinished;
        // returning true asks the scheduler to run the job again.
        return true;
    }

    private static final class Transfer {
        final Context context;
        String owner;
        String cookie;
        boolean authRejected;
        /**
         * Both fields are volatile because stop runs on the main thread while the upload runs on
         * the worker thread.
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Transfer(Context context) {
            this.context = context.getApplicationContext();
        }

        void stop() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }

        void check() throws IOException {
            if (cancelled) throw new IOException("同步已暂停");
            // The owner is read once at the start of run; if the local owner changes mid-run, for
            // example on sign-out, the next check ends the run as an expired session.
            if (!owner.equals(MainActivity.localOwner(context))) throw new SessionExpired();
        }

        void run() throws Exception {
            String[] account = MainActivity.localAccount(context);
            owner = account[0];
            cookie = account[1];
            // With no owner or cookie there is nothing to upload as, so the run ends without error
            // and without asking for a retry.
            if (owner.isEmpty() || cookie.isEmpty()) {
                authRejected = true;
                return;
            }
            try {
                while (!cancelled) {
                    check();
                    JSONObject record = SleepStore.next(context, owner);
                    if (record == null) return;
                    boolean uploaded = false;
                    try {
                        upload(record);
                        uploaded = true;
                    } finally {
                        // finish runs even when upload throws, so the claim taken by next is
                        // always released; the record is marked uploaded only if upload returned
                        // normally.
                        SleepStore.finish(context, record, uploaded);
                    }
                }
            } catch (SessionExpired expired) {
                // Flagged here so onStartJob skips the follow-up scheduling, then rethrown so the
                // job is not retried.
                authRejected = true;
                throw expired;
            }
        }

        void upload(JSONObject record) throws Exception {
            String id = record.getString("id");
            File source = SleepStore.file(context, id, ".opus");
            long bytes = source.length();
            if (bytes <= 0) throw new IOException("录音文件为空");
            // The server either answers with a saved record, meaning nothing is left to send, or
            // with an upload plan of part size and stored parts.
            JSONObject plan = json("POST", "/api/uploads", new JSONObject()
                    .put("id", id).put("filename", record.getString("filename"))
                    .put("mime", "audio/ogg").put("bytes", bytes).put("title", "睡眠录音")
                    .put("context", "").put("recordedAt", Instant.ofEpochMilli(record.getLong("at")).toString())
                    .put("duration", record.getDouble("duration")).put("source", "apk")
                    .put("deviceName", SleepStore.DEVICE).put("timing", record.getJSONObject("timing")));
            JSONObject saved = plan.optJSONObject("record");
            if (saved == null) {
                if (!id.equals(plan.optString("id"))) throw new IOException("上传编号不符");
                int partSize = plan.getInt("partSize");
                // The 32 MiB upper bound keeps each part size within an int for the cast and the
                // fixed-length request.
                if (partSize < 1 || partSize > 33_554_432) throw new IOException("上传分块大小无效");
                JSONArray parts = plan.getJSONArray("parts");
                Set<Long> finished = new HashSet<>();
                long count = (bytes + partSize - 1) / partSize;
                // Parts the server already holds must match the local file layout.
                for (int index = 0; index < parts.length(); index++) {
                    JSONObject part = parts.getJSONObject(index);
                    long number = part.getLong("part_number");
                    // Each stored part must be in range, have the size its position implies and
                    // appear once. For 10 bytes and a part size of 4, count is 3 and part 3 must
                    // hold min(4, 10 − 8) = 2 bytes.
                    if (number < 1 || number > count || part.getLong("bytes") != Math.min(partSize,
                            bytes - (number - 1) * partSize) || !finished.add(number)) {
                        throw new IOException("已保存的分块不匹配");
                    }
                }
                try (RandomAccessFile input = new RandomAccessFile(source, "r")) {
                    for (long part = 1; part <= count; part++) {
                        check();
                        if (finished.contains(part)) continue;
                        long offset = (part - 1) * partSize;
                        int size = (int) Math.min(partSize, bytes - offset);
                        input.seek(offset);
                        // The file pointer set by seek is where request starts reading the part's
                        // bytes.
                        request("PUT", "/api/uploads/" + id + "?part=" + part, null, input, size, false);
                    }
                }
                // After all parts are sent, the server is asked to finish every 2.5 seconds for up
                // to 8 minutes; a reply with neither a record nor processing set fails at once.
                long deadline = SystemClock.elapsedRealtime() + 480_000;
                do {
                    JSONObject response = json("POST", "/api/uploads/" + id, new JSONObject());
                    saved = response.optJSONObject("record");
                    if (saved != null) break;
                    if (!response.optBoolean("processing")) throw new IOException("等待网站确认");
                    SystemClock.sleep(2_500);
                } while (SystemClock.elapsedRealtime() < deadline);
            }
            // Also reached when the polling deadline passes without a record.
            if (saved == null || !id.equals(saved.optString("id"))) throw new IOException("网站未确认保存");
            JSONArray track = record.optJSONArray("track");
            // The track is sent only after the server has confirmed the recording.
            if (track != null && track.length() > 0) {
                byte[] body = track.toString().getBytes(StandardCharsets.UTF_8);
                request("PUT", "/api/recordings/" + id + "/track", body, null, body.length, true);
            }
        }

        JSONObject json(String method, String path, JSONObject payload) throws Exception {
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            return request(method, path, body, null, body.length, true);
        }

        JSONObject request(String method, String path, byte[] body, RandomAccessFile source, int bytes,
                boolean wantResponse) throws Exception {
            check();
            HttpURLConnection current = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
            connection = current;
            try {
                current.setConnectTimeout(10_000);
                current.setReadTimeout(30_000);
                current.setUseCaches(false);
                // Redirects are not followed, so a 3xx answer counts as a failure below.
                current.setInstanceFollowRedirects(false);
                current.setRequestProperty("Origin", ORIGIN);
                current.setRequestProperty("Cookie", cookie);
                current.setRequestProperty("User-Agent", "HisleepAndroid");
                current.setRequestProperty("Content-Type", body == null
                        ? "application/octet-stream" : "application/json");
                current.setRequestMethod(method);
                current.setDoOutput(true);
                // The length is fixed up front, so exactly bytes must be written; a file body is
                // copied in 64 KiB chunks with a cancel check between chunks.
                current.setFixedLengthStreamingMode(bytes);
                try (OutputStream output = current.getOutputStream()) {
                    if (body != null) output.write(body);
                    else {
                        byte[] buffer = new byte[65_536];
                        int remaining = bytes;
                        while (remaining > 0) {
                            check();
                            int amount = Math.min(buffer.length, remaining);
                            // readFully throws if the file ends before the part does.
                            source.readFully(buffer, 0, amount);
                            output.write(buffer, 0, amount);
                            remaining -= amount;
                        }
                    }
                }
                int code = current.getResponseCode();
                // 401 and 403 end the run as an expired session instead of a retriable error.
                if (code == 401 || code == 403) throw new SessionExpired();
                if (code < 200 || code >= 300) throw new IOException("同步暂未完成");
                if (!wantResponse) return null;
                try (InputStream input = current.getInputStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int amount;
                    while ((amount = input.read(buffer)) >= 0) {
                        // Response bodies are capped at 4 MiB before being parsed as JSON.
                        if (output.size() + amount > 4 * 1024 * 1024) throw new IOException("网站响应过大");
                        output.write(buffer, 0, amount);
                    }
                    return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                }
            } finally {
                // The connection is always dropped and cleared, so stop never disconnects a
                // finished request.
                current.disconnect();
                connection = null;
            }
        }
    }

    /**
     * Extends IOException so it passes through the same throws clauses, while onStartJob and run
     * still tell it apart by type.
     */
    private static final class SessionExpired extends IOException {
    }
}
