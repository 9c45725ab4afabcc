#!/bin/bash
# Unpacks the AARs that Maven resolved, makes R classes with Debian's aapt and writes
# Robolectric's test_config.properties. Called by Maven (exec-maven-plugin) in generate-sources.
set -euo pipefail
BASE="$1"
TARGET="$2"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AARDIR="$TARGET/aar"
rm -rf "$AARDIR" "$TARGET/generated-sources/r"
mkdir -p "$AARDIR" "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$TARGET/generated-sources/r" "$TARGET/android"

read_list() { [ -f "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }
MAIN_AARS=$(read_list "$TARGET/aars-main.txt")
ALL_AARS=$(read_list "$TARGET/aars-all.txt")

RES_ARGS=(-S "$BASE/src/main/res")
PACKAGES=()
n=0
for aar in $ALL_AARS; do
  n=$((n + 1))
  dir="$AARDIR/$(printf '%03d' $n)-$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if echo "$MAIN_AARS" | grep -qxF "$aar"; then
    dest="$TARGET/classes"
    if [ -d "$dir/res" ]; then RES_ARGS+=(-S "$dir/res"); fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      if [ -n "$pkg" ] && [ "$pkg" != "com.pelsafen.weather" ]; then PACKAGES+=("$pkg"); fi
    fi
  else
    dest="$TARGET/test-classes"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
ASSETS=()
if [ -d "$BASE/src/main/assets" ]; then ASSETS=(-A "$BASE/src/main/assets"); fi
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J "$TARGET/generated-sources/r" -F "$TARGET/android/resources.ap_" \
  --extra-packages "$EXTRA"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/android/resources.ap_
android_custom_package=com.pelsafen.weather
PROPS
