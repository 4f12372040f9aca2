#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support AARs that Maven copied to
# $OUT/aars, puts their classes on the class path (the output folders), links src/main/res with
# their res/ through Debian's aapt into R.java and a resource apk, and writes the
# test_config.properties through which Robolectric reads that apk in its binary resource mode.
set -euo pipefail
BASE="$1"; OUT="$2"; FRAMEWORK="$3"
cd "$BASE"
rm -rf "$OUT/aar" "$OUT/generated-sources/r"
mkdir -p "$OUT/aar" "$OUT/generated-sources/r" "$OUT/classes" "$OUT/aar-test-classes" "$OUT/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$OUT"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$OUT/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in
    androidx.test.*) target="$OUT/aar-test-classes" ;;   # test-only AARs
    *) target="$OUT/classes" ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target" -x 'META-INF/*'
  if [ "$target" = "$OUT/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  ${extra:+--extra-packages "$extra"} \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$FRAMEWORK" \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
PROPS
