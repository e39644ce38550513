#!/bin/bash
# 1. unpack each target/aar-files/<groupId>.<artifactId>.aar into target/aar/<groupId>.<artifactId>/
# 2. compile the Android resources with Debian's aapt (v1): the app's res and the res of every AAR
#    (as overlays) -> R.java for the app package and for every AAR package (--extra-packages),
#    and target/resources.ap_ (binary resources and manifest, read by Robolectric).
# usage: android-res.sh <basedir> <build-dir>
set -euo pipefail
BASE=$1; TARGET=$2
AAR_DIR=$TARGET/aar
GEN=$TARGET/generated-sources/r
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)

rm -rf "$AAR_DIR"; mkdir -p "$AAR_DIR"
for f in "$TARGET"/aar-files/*.aar; do
  d="$AAR_DIR/$(basename "$f" .aar)"; mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? -eq 11 ]
done
# aapt2 shorthand <id name="x"/> is unknown to aapt v1: spell it <item type="id" name="x"/>
find "$AAR_DIR" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in $(ls -d "$AAR_DIR"/*/ | sort); do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  # a package gets an R class only if the AAR ships R.txt with entries (library code reads it)
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && [ -s "$d/R.txt" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" -J "$GEN" -F "$TARGET/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
