#!/usr/bin/env bash
# Compiles the app's + Capacitor's + every AAR's res/ with Debian's aapt (v1) against
# the API-29 framework-res.apk, writes R.java for every library package (but not for the
# app package, whose R.java is hand-written), packs resources + assets into resources.ap_
# and writes the test_config.properties that Robolectric reads.
# Also explodes the AARs copied by maven-dependency-plugin into target/aars/{main,test}.
# Usage: aapt-resources.sh <basedir> <build-dir> <capacitor-android-dir>
set -euo pipefail
BASE=$1; TARGET=$2; CAP=$3
APP_PKG=top.talvovel.lk
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$TARGET/aars/main
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/aapt
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip missing: apt-get install unzip" >&2; exit 1; }

rm -rf "$GEN" "$OUT"; mkdir -p "$GEN" "$OUT/assets" "$TARGET/classes" "$TARGET/test-classes"

# explode each AAR into its own folder; put classes.jar + libs/*.jar on the class path
# (main AARs -> target/classes, test-scope AARs such as androidx.test:monitor -> target/test-classes)
explode() { # <dir with *.aar> <classes dir>
  local aar d
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qq -o "$j" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ] # 11: nothing left after -x
    done
  done
  return 0
}
explode "$TARGET/aars/main" "$TARGET/classes"
explode "$TARGET/aars/test" "$TARGET/test-classes"

# aapt v1 cannot read two aapt2-only constructs used by current androidx AARs:
#  * <id name="x"/> shorthand            -> <item name="x" type="id"/>
#  * <attr name="android:lStar"/> (API 31, missing from API-29 framework-res)
#    -> a local float attr with the same R field name (ColorStateListItem_android_lStar)
for v in "$AARS"/*/res/values/values.xml; do
  [ -f "$v" ] || continue
  sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' "$v"
done

RES_ARGS=(-S "$BASE/src/main/res" -S "$CAP/src/main/res")
PKGS=com.getcapacitor.android
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done

cp -r "$CAP/src/main/assets/." "$OUT/assets/"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"

# aapt v1 knows no foreground service type newer than API 29 (specialUse is API 34): it gets a copy
# without it; Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="specialUse"//' "$BASE/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -A "$OUT/assets" \
  -I "$FRAMEWORK" \
  --extra-packages "$PKGS" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

# keep the hand-written top.talvovel.lk.R
rm -f "$GEN/${APP_PKG//.//}/R.java"

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
