#!/usr/bin/env bash
# Build step, run by Maven (antrun, phase generate-sources) after dependency:copy-dependencies has put the
# AARs in target/aar/main and target/aar/test: unzips their classes onto the class path and makes the
# resources with aapt1 (Debian's aapt and android-framework-res, see README.md).
set -euo pipefail
T=target
rm -rf "$T/aar/x" "$T/generated-sources/aapt"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
res=(-S src/main/res)
pkgs=()
for scope in main test; do
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$scope" = main ] && [ -d "$d/res" ] || continue
    # aapt1 links against the API 29 framework: drop API 30+ folders and attributes.
    find "$d/res" -maxdepth 1 -type d \( -name '*-v3?' -o -name '*-v4?' \) -exec rm -rf {} +
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<item name="android:lStar"[^>]*>[^<]*</item>##g' \
      -e 's#<attr name="android:lStar"[^>]*/>##g' \
      -e 's# android:lStar="[^"]*"##g' {} +
    res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
  rm -f "$out/META-INF/MANIFEST.MF"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$extra" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
# The hand-written R.java in src/main/java stays the app's R.
rm -f "$T/generated-sources/aapt/com/zenvetia/scoreremote/R.java"
