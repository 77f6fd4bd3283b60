#!/usr/bin/env bash
# Stand-in material, made by the build (mvn test-compile) or by hand: make-stubs.sh OUT [framework-res.apk]
# - server.p12: a self-signed certificate for localhost and the hosts that the app fixes, used by
#   ProtectionServer and UpdateServer; trust.p12 holds it for the JVM that runs the app
#   (-Djavax.net.ssl.trustStore).
# - update/: what UpdateServer serves: this app packaged by aapt with a higher versionCode,
#   and signed by apksigner with release.p12 (release.crt is its certificate), and version.properties naming it.
set -euo pipefail
out=$1
res=${2:-/usr/share/android-framework-res/framework-res.apk}
main=$(cd "$(dirname "$0")/../src/main" && pwd)
code=29
name=0.2.29
apk=WelleNor_Ochrona_SOS_$name.apk
mkdir -p "$out/update"
cd "$out"
if [ ! -f server.p12 ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:updates.example,dns:www.updates.example,dns:tile.openstreetmap.org,ip:127.0.0.1 \
    -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias server -keystore server.p12 -storepass changeit -file server.crt 2>/dev/null
  keytool -importcert -noprompt -alias server -file server.crt -keystore trust.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
fi
if [ ! -f release.p12 ]; then
  keytool -genkeypair -alias release -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=WelleNor Ochrona" \
    -keystore release.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias release -keystore release.p12 -storepass changeit -file release.crt 2>/dev/null
fi
aapt package -f --replace-version --version-code $code --version-name $name -M "$main/AndroidManifest.xml" -S "$main/res" \
  -A "$main/assets" -I "$res" -F update/unsigned.apk
zipalign -f -p 4 update/unsigned.apk update/aligned.apk
apksigner sign --ks release.p12 --ks-pass pass:changeit --min-sdk-version 26 --out "update/$apk" update/aligned.apk
rm update/unsigned.apk update/aligned.apk update/*.idsig 2>/dev/null || true
printf 'package=pl.wellenor.ochrona\nversionCode=%s\nversionName=%s\napk=%s\n' $code $name "$apk" > update/version.properties
