#!/usr/bin/env bash
# Build step (run by Maven before the tests): packs the manifest and assets with Debian's aapt for
# Robolectric, and makes the stub server's certificate and the trust store the app's JVM is given.
set -euo pipefail
out=target/stub
mkdir -p "$out/manifest" target/test-classes/com/android/tools
framework=/usr/share/android-framework-res/framework-res.apk
# Debian's framework resources predate foregroundServiceType; Robolectric reads the full manifest.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$out/manifest/AndroidManifest.xml"
aapt package -f -M "$out/manifest/AndroidManifest.xml" -I "$framework" -A src/main/assets -F "$out/resources.ap_"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=si.torrodex.hisleep
PROPS
if [ ! -f "$out/trust.p12" ]; then
  keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass hisleep -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext SAN=dns:sleep-api.example,dns:sleepsync.example,dns:updates.example
  keytool -exportcert -keystore "$out/server.p12" -storepass hisleep -alias stub -file "$out/stub.cer"
  keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass hisleep \
    -alias stub -file "$out/stub.cer"
fi
unzip -qo target/monitor/monitor.aar classes.jar -d target/monitor
unzip -qo target/monitor/classes.jar -x "META-INF/*" -d target/test-classes
# The microphone stand-in's input for the tests and the README's example: 6 s at 48 kHz, loud from
# 2 s to 4 s.
python3 - "$out/night.wav" <<'PY'
import math, struct, sys, wave
with wave.open(sys.argv[1], "wb") as out:
    out.setnchannels(1); out.setsampwidth(2); out.setframerate(48000)
    out.writeframes(b"".join(struct.pack("<h", int((20000 if 2 <= i / 48000 < 4 else 500) * math.sin(i * 0.05)))
                             for i in range(48000 * 6)))
PY
