#!/usr/bin/env bash
# Maven runs this (pom.xml, generate-sources) with the build folder as $1: it brings Capacitor from
# npm, unpacks the AARs (their classes into the class output), links every resource with aapt into
# resources.ap_ and the libraries' R classes, and tells Robolectric where they are.
set -euo pipefail
target=$1
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci --no-audit --no-fund

rm -rf "$target/aar-unpacked" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/assets" "$target/generated-sources/r"
res=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> shorthand.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id \(name="[^"]*"\) */>|<item type="id" \1/>|g' {} +
    res+=(-S "$dir/res")
  fi
done

cp -r src/main/assets/. "$cap/assets/." "$target/assets/"
aapt package -f --auto-add-overlay -m -M src/main/AndroidManifest.xml -I "$target/android-all-14.jar" \
  -S src/main/res -S "$cap/res" "${res[@]}" -A "$target/assets" \
  --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's R is committed with fixed ids, which res/values/public.xml gives aapt too.
rm "$target/generated-sources/r/com/zenbeto/app/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.zenbeto.app
EOF
