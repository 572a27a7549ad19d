#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each aar that it copied to target/aars into a folder
# of its own, puts their classes on the classpath (target/classes) and makes, with one aapt call,
# the app's R, the R classes that the androidx code needs and the resource apk; then writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  if [ -f "$d/classes.jar" ]; then (cd "$t/classes" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ]; then
    # aapt v1 takes <item type="id" .../> but not the short <id .../>
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.cardview's R is checked in under src/main/java
  if [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ]; then pkgs+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$t/resources.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zenmenex.FourMation\n' \
  "$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
