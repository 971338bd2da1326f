/*
 * Records 48 kHz mono 16-bit PCM from the microphone on its own thread, encodes it to Opus with
 * MediaCodec and muxes it into an Ogg file through MediaMuxer, syncing the file descriptor as it
 * goes. Callers construct it, call start, may call setPaused, and finish with stop followed by
 * await. The capture thread reports pause and resume changes and one final close through Listener
 * and the optional Timing. The loop pauses instead of encoding when the user pauses, the
 * microphone fails, or the system silences input or a call holds the audio mode. The submitted
 * sample count drives both presentation times and the length limit.
 */
package si.torrodex.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONObject;

final class OpusCapture {
    /**
     * Both callbacks run on the capture thread; closed is called once, at the end of run, with the
     * duration, whether the limit stopped recording, and an error message or null.
     */
    interface Listener {
        void state(boolean paused, String message);
        void closed(double seconds, boolean limited, String error);
    }

    /**
     * Kinds sent are "pause", "resume" and "stop"; wall is System.currentTimeMillis at the event.
     */
    interface Timing {
        void event(String kind, double seconds, String reason, long wall);
    }

    private static final int RATE = 48000;
    private final Context context;
    private final File file;
    private final Listener listener;
    /**
     * For example, maxSeconds 90 gives 4,320,000 samples; zero or negative maxSeconds means no
     * limit.
     */
    private final long limitSamples;
    private final Thread thread;
    private RandomAccessFile disk;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private int track = -1;
    /**
     * Written by caller threads and read by the capture loop, hence volatile.
     */
    private volatile boolean stop;
    private volatile boolean userPaused;
    private volatile String stopReason = "录音结束";
    /**
     * Touched only on the capture thread: paused is the last reported state, limit marks a stop at
     * limitSamples, muxing is set once the muxer has started.
     */
    private boolean paused, limit, muxing;
    /**
     * Written only by the capture thread; volatile so seconds() from other threads sees progress.
     */
    private volatile long samples;
    private long lastSync;
    private String error;
    /**
     * Peak absolute sample of the last read block, or 0 while paused.
     */
    volatile int amplitude;
    /**
     * When non-null, DeviceInfo updates it with the routed input device at most once per second.
     */
    JSONObject deviceInfo;
    private long lastDeviceCheck;
    Timing timing;
    // Microphone input. It is created on the capture thread only; after a
    // failure it is released and created again about once per second.
    private volatile AudioRecord input;

    OpusCapture(Context context, File file, double maxSeconds, Listener listener) {
        this.context = context; this.file = file; this.listener = listener;
        limitSamples = maxSeconds > 0 ? Math.round(maxSeconds * RATE) : Long.MAX_VALUE;
        thread = new Thread(this::run, "Torrodex-Opus");
    }

    double seconds() { return samples / (double) RATE; }
    void start() { thread.start(); }
    void setPaused(boolean value) { userPaused = value; }
    void stop(String reason) { stopReason = reason; stop(); }
    /**
     * Stopping the current recorder lets a blocking read return, so the loop can see the flag.
     */
    void stop() {
        stop = true;
        AudioRecord recorder = input;
        if (recorder != null) try { recorder.stop(); } catch (Exception ignored) { }
    }
    /**
     * Waits at most millis for the capture thread and restores the interrupt flag if interrupted.
     */
    void await(long millis) {
        try { thread.join(millis); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    private void state(boolean value, String message) throws Exception {
        // Only changes are reported, so the loop can call state(false, ...) after every block
        // without repeated callbacks.
        if (paused == value) return;
        // Before reporting a pause, write out the encoded output so far and
        // force it to disk.
        if (value) {
            drain(false);
            sync(true);
        }
        paused = value; if (timing != null) {
            timing.event(value ? "pause" : "resume", seconds(), message, System.currentTimeMillis());
        }
        listener.state(value, message);
    }

    private void releaseInput() {
        AudioRecord recorder = input;
        // The field is cleared first so the next loop pass builds a fresh recorder.
        input = null;
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignored) { }
            try { recorder.release(); } catch (Exception ignored) { }
        }
    }

    private void sync() throws IOException {
        sync(false);
    }

    // Flushes the output file to disk when forced or when PhonePolicy says a
    // save is due.
    private void sync(boolean force) throws IOException {
        if (disk != null && (force || PhonePolicy.saveDue(SystemClock.elapsedRealtime(), lastSync))) {
            disk.getFD().sync();
            lastSync = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Returns true once end of stream comes out and false when no output is ready without waiting.
     * The first format change adds the track and starts the muxer; a second one is an error.
     */
    private boolean drain(boolean wait) throws Exception {
        // Waiting is only used at stop, to reach end of stream; it gives up
        // after 2.5 seconds.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(); long deadline = System.nanoTime() + 2500000000L;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, wait ? 10000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxing) throw new IOException("编码格式意外改变");
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxing = true;
            } else if (index >= 0) {
                try {
                    // Codec config reaches the muxer through the output format,
                    // so config packets are not written as samples.
                    ByteBuffer data = codec.getOutputBuffer(index);
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        if (!muxing || data == null) throw new IOException("Opus编码器未就绪");
                        ((Buffer) data).position(info.offset); ((Buffer) data).limit(info.offset + info.size);
                        info.presentationTimeUs = Math.max(0, info.presentationTimeUs);
                        muxer.writeSampleData(track, data, info);
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
                } finally {
                    codec.releaseOutputBuffer(index, false);
                }
            } else if (!wait) return false;
            // Only waiting mode times out; non-waiting mode already returned on no output.
            if (wait && System.nanoTime() >= deadline) throw new IOException("录音收尾超时，已写入内容保留");
        }
    }

    private void run() {
        try {
            disk = new RandomAccessFile(file, "rw");
            // Truncates anything already in the file.
            disk.setLength(0);
            muxer = new MediaMuxer(disk.getFD(), MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, RATE, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // 1920 bytes is 960 samples, 20 ms at 48 kHz mono 16-bit.
            byte[] bytes = new byte[1920];
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            while (!stop) {
                if (userPaused) {
                    // Manual pause: close the microphone, write out pending
                    // output and sync.
                    amplitude = 0;
                    state(true, "已手动暂停，点击继续录音后恢复");
                    releaseInput();
                    drain(false);
                    sync();
                    Thread.sleep(200);
                    continue;
                }
                int read;
                boolean exclusive;
                try {
                    if (input == null) {
                        int minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        if (minimum <= 0) throw new IOException("麦克风暂时不可用");
                        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum * 4, bytes.length * 8));
                        // Stored before the state check so a recorder that failed to initialize is
                        // still released by releaseInput in the failure path.
                        input = recorder;
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("等待麦克风恢复");
                        recorder.startRecording();
                    }
                    AudioRecord recorder = input;
                    read = recorder.read(bytes, 0, bytes.length, AudioRecord.READ_BLOCKING);
                    // A block read while stop or pause arrived is dropped; continue sends a paused
                    // loop to the manual pause branch.
                    if (stop) break;
                    if (userPaused) continue;
                    if (read <= 0) throw new IOException("麦克风暂时不可用");
                    if (deviceInfo != null && SystemClock.elapsedRealtime() - lastDeviceCheck >= 1000) {
                        lastDeviceCheck = SystemClock.elapsedRealtime();
                        DeviceInfo.input(deviceInfo, recorder.getRoutedDevice(), seconds());
                    }
                    AudioRecordingConfiguration configuration = recorder.getActiveRecordingConfiguration();
                    int mode = audioManager.getMode();
                    boolean systemSilenced = configuration != null && configuration.isClientSilenced();
                    // Silenced by the system or taken by a call: pause rather
                    // than encode silence.
                    exclusive = systemSilenced
                            || mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
                } catch (Exception captureException) {
                    // Microphone failure: keep the recording open and retry.
                    if (stop) break;
                    // A user pause that arrived meanwhile is left to the manual branch so its own
                    // message is reported.
                    if (!userPaused) {
                        amplitude = 0;
                        state(true, "等待麦克风恢复，录音任务保留");
                        releaseInput();
                        drain(false);
                        sync();
                        Thread.sleep(1000);
                    }
                    continue;
                }
                // The microphone stays open here, so the next blocking read paces the loop and
                // shows when the system releases it.
                if (exclusive) {
                    amplitude = 0;
                    state(true, "麦克风被占用，已暂停，恢复后自动继续");
                    drain(false);
                    sync();
                    continue;
                }
                int amplitudeValue = 0;
                // Samples are little-endian; bytes 0x00, 0x80 give -32768 and an amplitude of
                // 32768.
                for (int index = 0; index + 1 < read; index += 2) {
                    amplitudeValue = Math.max(amplitudeValue,
                            Math.abs((short) ((bytes[index] & 0xff) | (bytes[index + 1] << 8))));
                }
                amplitude = amplitudeValue;
                state(false, "麦克风已恢复，继续录音");
                // A 1920-byte read gives 960 frames; with only 300 samples left before the limit,
                // just 300 are encoded, so the file ends exactly at the limit.
                int length = read - (read % 2), frames = (int) Math.min(length / 2, limitSamples - samples);
                if (frames <= 0) { limit = true; break; }
                int input;
                // Output is drained while waiting so the encoder can free input buffers; stop ends
                // the wait.
                do {
                    drain(false);
                    input = codec.dequeueInputBuffer(10000);
                } while (input < 0 && !stop);
                if (stop) break;
                ByteBuffer buffer = codec.getInputBuffer(input);
                // KEY_MAX_INPUT_SIZE is 4096, above the 1920-byte block.
                if (buffer == null || buffer.capacity() < frames * 2) throw new IOException("录音编码缓冲不足");
                ((Buffer) buffer).clear();
                buffer.put(bytes, 0, frames * 2);
                // Presentation time follows the count of samples submitted.
                codec.queueInputBuffer(input, 0, frames * 2, samples * 1000000L / RATE, 0);
                samples += frames;
                drain(false);
                sync();
                if (samples >= limitSamples) { limit = true; break; }
            }

            releaseInput();
            // With the microphone closed, wait up to two seconds for an input
            // buffer to carry end of stream, then drain until it comes out.
            int endInput = -1; long endDeadline = System.nanoTime() + 2000000000L;
            while (endInput < 0 && System.nanoTime() < endDeadline) {
                drain(false); endInput = codec.dequeueInputBuffer(10000);
            }
            // If no input buffer came free, end of stream is never queued and the file is closed
            // without it.
            if (endInput >= 0) {
                codec.queueInputBuffer(endInput, 0, 0, samples * 1000000L / RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
        } catch (Exception exception) {
            // Any failure, including a drain timeout, ends capture with this message, and the
            // finally block still closes everything.
            error = exception.getMessage() == null ? exception.toString() : exception.getMessage();
        } finally {
            releaseInput();
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignored) { }
                try { codec.release(); } catch (Exception ignored) { }
            }
            if (muxer != null) {
                // The muxer is stopped only if it was started by the first output format.
                try { if (muxing) muxer.stop(); } catch (Exception exception) {
                    // A failed muxer stop leaves the end of the file incomplete.
                    if (samples > 0 && error == null) error = "录音尾部未完整收尾，请回听核对";
                }
                try { muxer.release(); } catch (Exception ignored) { }
            }
            // A final sync before closing puts everything written so far on disk.
            if (disk != null) {
                try { disk.getFD().sync(); } catch (Exception ignored) { }
                try { disk.close(); } catch (Exception ignored) { }
            }
            // When an error occurred, the stop event carries a fixed reason rather than
            // stopReason.
            if (timing != null) timing.event("stop", seconds(), error == null ? stopReason : "capture-error", System.currentTimeMillis());
            // Called on every exit path, failed or not.
            listener.closed(seconds(), limit, error);
        }
    }
}
