#!/usr/bin/env bash
# Makes, under target/feed, what the app-feed.example stand-in (stubs/feed.py) and the update tests use:
# - key.pem, cert.pem: the stand-in's self-signed TLS certificate for app-feed.example; trust.p12 holds it
#   for the JVM (javax.net.ssl.trustStore, with stubs/hosts as jdk.net.hosts.file; see pom.xml);
# - update.p12, update.der: a signing key made for the purpose, and its certificate;
# - update.apk: this app's manifest at versionCode 2, version 1.0.1, with its resources and assets, signed
#   with that key by APK Signature Scheme v2.
# The build (mvn) runs it before the tests; it makes everything anew each time.
set -e
cd "$(dirname "$0")/.."
d=target/feed
rm -rf $d && mkdir -p $d
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=app-feed.example \
  -addext subjectAltName=DNS:app-feed.example -keyout $d/key.pem -out $d/cert.pem 2>/dev/null
keytool -importcert -noprompt -alias feed -file $d/cert.pem -keystore $d/trust.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
keytool -genkeypair -alias update -keyalg RSA -keysize 2048 -validity 3650 -dname CN=Grade3Update \
  -keystore $d/update.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias update -keystore $d/update.p12 -storepass changeit -file $d/update.der >/dev/null 2>&1
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --version-code 2 --version-name 1.0.1 --replace-version -F $d/unsigned.apk
apksigner sign --ks $d/update.p12 --ks-pass pass:changeit --v1-signing-enabled false --v2-signing-enabled true --v3-signing-enabled false --v4-signing-enabled false \
  --out $d/update.apk $d/unsigned.apk
