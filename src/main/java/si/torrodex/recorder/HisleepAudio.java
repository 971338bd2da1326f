/*
 * Adapts OpusCapture to a smaller listener and passes start, stop, elapsed seconds and the current
 * amplitude straight through to it.
 */
package si.torrodex.recorder;

import android.content.Context;

import java.io.File;

/**
 * Wraps OpusCapture. It drops the limited flag from closed callbacks and forwards timing events
 * unchanged to the listener.
 */
public final class HisleepAudio {
    public interface Listener {
        void timing(String event, double seconds, String reason, long time);

        void state(boolean paused, String message);

        void closed(double seconds, String error);
    }

    private final OpusCapture capture;

    public HisleepAudio(Context context, File opusFile, Listener listener) {
        // Each wrapper creates and owns exactly one OpusCapture, which writes to opusFile.
        capture = new OpusCapture(context, opusFile, 57_600d,
                new OpusCapture.Listener() {
                    @Override
                    public void state(boolean paused, String message) {
                        listener.state(paused, message);
                    }

                    @Override
                    public void closed(double seconds, boolean limited, String error) {
                        listener.closed(seconds, error);
                    }
                });
        // Timing events reach the caller through a field on the capture, set after construction,
        // rather than through the listener object passed above.
        capture.timing = listener::timing;
    }

    public void start() {
        capture.start();
    }

    public void stop() {
        capture.stop();
    }

    public double seconds() {
        return capture.seconds();
    }

    public int amplitude() {
        // Reads the capture's amplitude field directly on each call.
        return capture.amplitude;
    }
}
