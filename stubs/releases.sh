#!/usr/bin/env bash
# Stand-in material made at build time: the update server's TLS key for downloads.example, the
# release key and another one, and release 43 of the app signed with each, into the folder $1.
set -euo pipefail
out=$1
rm -rf "$out" && mkdir -p "$out"
for name in server release other; do
    keytool -genkeypair -keystore "$out/$name.p12" -storepass android -alias "$name" -keyalg RSA \
        -keysize 2048 -validity 3650 -dname "CN=$name" -ext SAN=dns:downloads.example,dns:localhost \
        2>/dev/null
done
keytool -exportcert -keystore "$out/release.p12" -storepass android -alias release -file "$out/release.der"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$2" --version-code 43 \
    --replace-version -F "$out/unsigned.apk"
for signer in release other; do
    apksigner sign --v4-signing-enabled false --ks "$out/$signer.p12" --ks-pass pass:android --out "$out/$signer-43.apk" "$out/unsigned.apk"
done
