/*
 * Stand-ins for the device parts that Robolectric lacks: the microphone (plays the 16-bit 48 kHz
 * mono WAV named by the hisleep.mic setting, paced in real time, then silence), the Opus encoder
 * (hands the PCM on unchanged, so a recording's file is its raw samples) and the media player's
 * knowledge of a file's duration (its size at 96,000 bytes a second).
 */
package si.torrodex.stub;

import android.media.AudioRecord;
import android.media.MediaFormat;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    public static final int BYTES_PER_SECOND = 96_000;

    private Device() {
    }

    public static void install() {
        AndroidKeyStoreStub.install();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (input, output) -> output.put(input)));
        // Robolectric asks for the source at each read: one microphone stream per AudioRecord.
        Map<AudioRecord, Microphone> open = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> open.computeIfAbsent(record,
                key -> new Microphone(System.getProperty("hisleep.mic", ""))));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            long bytes = new File(path).length();
            return new ShadowMediaPlayer.MediaInfo((int) (bytes * 1000 / BYTES_PER_SECOND), 0);
        });
    }

    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final long started = System.nanoTime();
        private RandomAccessFile wav;
        private long delivered;

        Microphone(String path) {
            try {
                if (!path.isEmpty()) {
                    wav = new RandomAccessFile(path, "r");
                    wav.seek(44);
                }
            } catch (Exception missing) {
                wav = null;
            }
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            // Real time: a block is handed out no sooner than its samples would have been heard.
            long due = delivered * 1_000_000_000L / BYTES_PER_SECOND - (System.nanoTime() - started);
            if (due > 0) {
                try {
                    Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
                } catch (InterruptedException stop) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            int read = 0;
            try {
                if (wav != null) read = Math.max(0, wav.read(buffer, offset, size));
            } catch (Exception ended) {
                read = 0;
            }
            for (int index = offset + read; index < offset + size; index++) buffer[index] = 0;
            delivered += size;
            return size;
        }
    }
}
