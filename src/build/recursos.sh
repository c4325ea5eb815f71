#!/usr/bin/env bash
# Does what Gradle and the Android SDK would do for this build: brings Capacitor's Android library
# from npm, unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes), and runs Debian's aapt over the app's, Capacitor's and the AARs' res. aapt writes
# R only for the libraries' packages (com.melnoren.app.R is the hand-kept one, whose used ids
# res/values/public.xml pins) and packs the resource apk that Robolectric reads through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
[ -d node_modules/@capacitor/android ] || npm install --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/generated-sources/r target/assets target/test-classes/com/android/tools
for aar in target/aar/*.aar; do unzip -qo "$aar" -d "${aar%.aar}"; done
for jar in target/aar/*/classes.jar target/aar/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
done
cp -r "$capacitor/assets/." src/main/assets/. target/assets/
# aapt 1 knows ids only as <item type="id">, not as the <id> tag that newer AARs write.
# Debian's framework res is API 29's and lacks android:lStar (API 31): an app attribute of the same
# R field name stands in for it, never set, as on the devices that lack it.
sed -i -e 's/<id name=/<item type="id" name=/' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
    target/aar/*/res/values/*.xml
# It also lacks the microphone service type and canTakeScreenshot (API 30): the app's manifest and
# res go to aapt without them, while Robolectric reads the manifest itself.
rm -rf target/app && mkdir target/app && cp -r src/main/res target/app/
sed 's/|microphone//' src/main/AndroidManifest.xml > target/app/AndroidManifest.xml
sed -i '/canTakeScreenshot/d' target/app/res/xml/manos_accesibilidad.xml
recursos=(-S target/app/res -S "$capacitor/res")
for res in target/aar/*/res; do recursos+=(-S "$res"); done
paquetes=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M target/app/AndroidManifest.xml "${recursos[@]}" \
    -A target/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "$paquetes" -F target/recursos.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_resource_apk=$PWD/target/recursos.ap_
android_custom_package=com.melnoren.app
FIN
