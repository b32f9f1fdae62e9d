#!/usr/bin/env bash
# Makes the test APKs: sample.apk (a small watch app, signed) and unsigned.apk (the same, unsigned).
# Usage: make-apks.sh FRAMEWORK_RES OUT_DIR
set -euo pipefail
framework=$1 out=$2 work=$2/work
[ -s "$out/sample.apk" ] && exit 0
mkdir -p "$work/res/values"
cat > "$work/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="briravan.sample" android:versionCode="3" android:versionName="2.1">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="30" />
    <uses-feature android:name="android.hardware.type.watch" />
    <application android:label="@string/label" android:hasCode="false" />
</manifest>
XML
echo '<resources><string name="label">Sample Watch App</string></resources>' > "$work/res/values/strings.xml"
aapt package -f -M "$work/AndroidManifest.xml" -S "$work/res" -I "$framework" -F "$work/plain.apk"
zipalign -f 4 "$work/plain.apk" "$out/unsigned.apk"
keytool -genkeypair -keystore "$work/key.p12" -storetype PKCS12 -storepass pakkit -keypass pakkit \
    -alias test -keyalg RSA -keysize 2048 -validity 3650 -dname CN=Test >/dev/null 2>&1
apksigner sign --ks "$work/key.p12" --ks-pass pass:pakkit --v4-signing-enabled false \
    --out "$out/sample.apk" "$out/unsigned.apk"
