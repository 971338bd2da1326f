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
  rm -f "$out/server.p12"
  keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass hisleep -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext SAN=dns:sleep-api.example,dns:sleepsync.example,dns:updates.example
  keytool -exportcert -keystore "$out/server.p12" -storepass hisleep -alias stub -file "$out/stub.cer"
  openssl x509 -inform DER -in "$out/stub.cer" -out "$out/stub.pem"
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
# The update host's release: this app packed again with a higher version, signed with the release
# key kept in stubs/ (the installed app's certificate is the same key's, see Host.java).
mkdir -p "$out/downloads" "$out/release"
sed -e 's/android:versionCode="[0-9]*"/android:versionCode="2"/' -e 's/android:versionName="[^"]*"/android:versionName="1.1.0"/' \
  "$out/manifest/AndroidManifest.xml" > "$out/release/AndroidManifest.xml"
openssl pkcs8 -topk8 -nocrypt -in stubs/release-key.pem -outform DER -out "$out/release-key.pk8"
aapt package -f -M "$out/release/AndroidManifest.xml" -I "$framework" \
  -A src/main/assets -F "$out/unsigned.apk"
apksigner sign --key "$out/release-key.pk8" --cert stubs/release-cert.pem --v1-signing-enabled true --v4-signing-enabled false \
  --out "$out/downloads/hisleep-1.1.0.apk" "$out/unsigned.apk"
