/*
 * Stand-in for the audio service's list of active recordings, which Robolectric leaves empty: the
 * microphone stand-in is never silenced by the system, so no recording reports a configuration.
 */
package si.torrodex.stub;

import android.media.AudioRecordingConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
public class RecordingMonitorShadow {
    @Implementation
    protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
        return null;
    }
}
