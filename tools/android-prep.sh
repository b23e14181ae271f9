#!/usr/bin/env bash
# Maven initialize phase, after dependency:copy-dependencies has put every AAR of the resolved graph in $T/aar.
# Usage: android-prep.sh <basedir> <build dir> <framework-res.apk> <package of the app's R class>
set -eu
B=$1 T=$2 FRAMEWORK=$3 RPKG=$4
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=() PKGS=""
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar)
  # 1. the AAR's classes go to target/classes, where kotlinc, kapt (see its <output>), javac and surefire look
  if unzip -p "$a" classes.jar > "$T/aar/classes.tmp" 2>/dev/null; then
    unzip -qo "$T/aar/classes.tmp" -d "$T/classes"
  fi
  # 2. its resources are linked together with ours, as the Android build merges them
  if unzip -qo "$a" 'res/*' -d "$T/aar-res/$n" 2>/dev/null; then RES+=(-S "$T/aar-res/$n/res"); fi
  # 3. an AAR with a non-empty R.txt has code using its own R class (androidx.core, .startup, ...): generate it too
  if [ -n "$(unzip -p "$a" R.txt 2>/dev/null)" ]; then
    PKGS+=":$(unzip -p "$a" AndroidManifest.xml | grep -o -m1 'package="[^"]*"' | cut -d'"' -f2)"
  fi
done
rm -f "$T/aar/classes.tmp"
# aapt v1 with the API 29 framework-res cannot read two things newer AARs carry: the <id name=".."/> shorthand,
# and the API 31 attribute android:lStar (androidx.core's ColorStateListItem styleable): rewrite / drop them.
if [ ${#RES[@]} -gt 0 ]; then
  sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/name="android:lStar"/d' "$T"/aar-res/*/res/values*/*.xml
fi
EXTRA=()
if [ -n "$PKGS" ]; then EXTRA=(--extra-packages "${PKGS#:}"); fi
OWN=()
if [ -d "$B/src/main/res" ]; then OWN=(-S "$B/src/main/res"); fi
aapt package -f -m --auto-add-overlay --custom-package "$RPKG" \
  -M "$B/src/main/AndroidManifest.xml" "${OWN[@]}" "${RES[@]}" -I "$FRAMEWORK" "${EXTRA[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar: alias it to
# core's own lStar index, or ResourcesCompat.getColorStateList(<selector>) dies with NoSuchFieldError.
find "$T/generated-sources/r" -name R.java -exec grep -L ColorStateListItem_android_lStar {} + | xargs -r sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
# Robolectric's default (binary) resource mode loads the app's manifest and resources.ap_ named here
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$RPKG
PROPS
