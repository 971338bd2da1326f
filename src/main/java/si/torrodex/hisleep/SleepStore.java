/*
 * Keeps sleep recordings as per-id JSON records and Opus files in a private app folder, and tracks
 * which records are waiting for upload. create builds a fresh record, save writes it, and owned
 * reads one back after checking it belongs to the signed-in owner; list, delete, queue and next
 * all go through owned. Every public entry point locks on the class, and the static uploading id
 * marks the one record handed out by next until finish releases it. Records that are neither
 * complete nor recording are repaired by recover while being listed.
 */
package si.torrodex.hisleep;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SleepStore {
    static final String DEVICE = "Hisleep 手机录音";
    static final int AUTO_UPLOAD_SECONDS = 60 * 60;
    /**
     * Only lowercase, hyphenated UUID text passes, which is the form UUID.toString gives in
     * create, so a name that fails it can never reach the file system.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)
            .withZone(ZoneId.of("Asia/Shanghai"));
    /**
     * Holds the id claimed by next, or the empty string when no upload is in progress; finish
     * resets it, so there is at most one claim at a time in the process.
     */
    private static String uploading = "";

    static File file(Context context, String id, String suffix) throws IOException {
        if (id == null || !ID.matcher(id).matches()) throw new IOException("录音编号无效");
        File directory = new File(context.getFilesDir(), "sleep-recordings");
        // isDirectory is checked again after a failed mkdirs because the folder may have been
        // created elsewhere between the two calls.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) throw new IOException("无法打开录音目录");
        return new File(directory, id + suffix);
    }

    /**
     * The record starts with zero duration, a null end time and no complete flag, and has one
     * start event and one manual sleep marker, both at offset 0 and the start instant. The
     * filename is the start time formatted in the fixed zone.
     */
    static JSONObject create(String owner, long started) throws Exception {
        String iso = Instant.ofEpochMilli(started).toString();
        JSONObject timing = new JSONObject()
                .put("version", 1).put("startedAt", iso).put("endedAt", JSONObject.NULL)
                .put("timeZone", "Asia/Shanghai").put("utcOffsetMinutes", 480)
                .put("deviceName", DEVICE).put("source", "device-clock")
                .put("events", new JSONArray().put(new JSONObject().put("type", "start").put("at", iso).put("offset", 0)))
                .put("sleepMarkers", new JSONArray().put(new JSONObject().put("state", "manual").put("at", iso).put("offset", 0)));
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("owner", owner)
                .put("filename", "Hisleep-" + NAME.format(Instant.ofEpochMilli(started)) + ".opus")
                .put("at", started).put("duration", 0).put("timing", timing);
    }

    static synchronized void save(Context context, JSONObject record) throws Exception {
        String id = record.getString("id");
        File target = file(context, id, ".json");
        File staged = file(context, id, ".json.tmp");
        // Write to a temporary file first, then replace the record in one move.
        try (FileOutputStream output = new FileOutputStream(staged)) {
            output.write(record.toString().getBytes(StandardCharsets.UTF_8));
            // Forcing the bytes to storage before the move means the replaced record is never
            // swapped for a file whose content is still only buffered.
            output.getFD().sync();
        }
        Files.move(staged.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static synchronized JSONObject owned(Context context, String owner, String id) throws Exception {
        if (owner == null || owner.isEmpty()) throw new IOException("请先登录");
        File target = file(context, id, ".json");
        // Files over 4 MiB (4194304 bytes) are refused before reading, so a damaged or oversized
        // record cannot be loaded into memory.
        if (!target.isFile() || target.length() > 4194304) throw new IOException("录音资料不可用");
        JSONObject record = new JSONObject(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // The stored id must match the requested one as well as the owner, so a record file copied
        // under another name is rejected.
        if (!owner.equals(record.optString("owner")) || !id.equals(record.optString("id"))) throw new IOException("录音不属于当前账号");
        return record;
    }

    static synchronized List<JSONObject> list(Context context, String owner) {
        ArrayList<JSONObject> records = new ArrayList<>();
        if (owner == null || owner.isEmpty()) return records;
        File directory = new File(context.getFilesDir(), "sleep-recordings");
        // Staged .json.tmp files do not end with .json and are left out; stripping the
        // five-character suffix recovers the id.
        File[] files = directory.listFiles((folder, name) -> name.endsWith(".json"));
        if (files == null) return records;
        for (File item : files) {
            String id = item.getName().substring(0, item.getName().length() - 5);
            try {
                JSONObject record = owned(context, owner, id);
                // A failure on any one file, including a name that is not a valid id or a record
                // owned by someone else, skips that file without ending the listing.
                if (!record.optBoolean("complete") && !SleepRecordingService.active(id)) recover(context, record);
                records.add(record);
            } catch (Exception ignored) {
            }
        }
        // Newest start time first, so next picks the most recent queued record.
        records.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("at")).reversed());
        return records;
    }

    /**
     * The interrupted flag makes this run once per record: the duration is taken from the audio
     * container in milliseconds, e.g. "5230" becomes 5.23 seconds. The record is marked complete
     * only if that duration is positive, but it is saved either way.
     */
    private static void recover(Context context, JSONObject record) throws Exception {
        if (record.optBoolean("interrupted")) return;
        record.put("interrupted", true);
        double duration = 0;
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            metadata.setDataSource(file(context, record.getString("id"), ".opus").getAbsolutePath());
            String text = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (text != null) duration = Long.parseLong(text) / 1000.0;
        } catch (Exception ignored) {
        } finally {
            try {
                metadata.release();
            } catch (Exception ignored) {
            }
        }
        if (duration > 0) {
            record.put("duration", duration).put("complete", true);
            JSONObject timing = record.getJSONObject("timing");
            JSONArray kept = new JSONArray();
            JSONArray events = timing.getJSONArray("events");
            for (int index = 0; index < events.length(); index++) {
                // Events whose offset lies past the recovered end are dropped; an event without an
                // offset reads as NaN, fails the comparison and is dropped too.
                if (events.getJSONObject(index).optDouble("offset") <= duration) kept.put(events.getJSONObject(index));
            }
            timing.put("events", kept);
        }
        save(context, record);
    }

    static synchronized void delete(Context context, String owner, String id) throws Exception {
        owned(context, owner, id);
        if (SleepRecordingService.active(id) || id.equals(uploading)) throw new IOException("请等当前任务结束");
        // The staged file is removed together with the record and audio so no partial write is
        // left for this id.
        for (String suffix : new String[]{".opus", ".json", ".json.tmp"}) Files.deleteIfExists(file(context, id, suffix).toPath());
    }

    static synchronized void queue(Context context, String owner, String id) throws Exception {
        JSONObject record = owned(context, owner, id);
        // Only a finished record with a positive duration and an audio file on disk can be queued.
        if (!record.optBoolean("complete") || record.optDouble("duration", 0) <= 0 || !file(context, id, ".opus").isFile()) {
            throw new IOException("录音还未就绪");
        }
        // Already uploaded or currently uploading records return quietly instead of failing.
        if (record.optBoolean("uploaded") || id.equals(uploading)) return;
        record.put("queued", true);
        save(context, record);
    }

    /**
     * Returns null while another record is claimed; otherwise claims the newest record that is
     * queued, complete and not yet uploaded.
     */
    static synchronized JSONObject next(Context context, String owner) {
        if (!uploading.isEmpty()) return null;
        for (JSONObject item : list(context, owner)) {
            if (item.optBoolean("queued") && item.optBoolean("complete") && !item.optBoolean("uploaded")) {
                uploading = item.optString("id");
                return item;
            }
        }
        return null;
    }

    static synchronized int queueAll(Context context, String owner) {
        int queued = 0;
        for (JSONObject record : list(context, owner)) {
            String id = record.optString("id");
            // Records that are already queued still pass this filter, so they are saved again and
            // counted; a failed queue call is neither counted nor reported.
            if (record.optBoolean("uploaded") || !record.optBoolean("complete") || SleepRecordingService.active(id) || SleepStore.syncing(id)) continue;
            try {
                queue(context, owner, id);
                queued++;
            } catch (Exception ignored) {
            }
        }
        return queued;
    }

    static synchronized void finish(Context context, JSONObject record, boolean uploaded) throws Exception {
        try {
            if (uploaded) {
                record.put("queued", false).put("uploaded", true);
                save(context, record);
            }
        } finally {
            // The claim is released in finally so a failed save or a failed upload never leaves
            // next blocked.
            uploading = "";
        }
    }

    static synchronized boolean syncing(String id) {
        return id.equals(uploading);
    }
}
