#!/usr/bin/env bash
# Unpacks the AARs listed in target/aars.txt, builds R and target/resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target A=$T/aar M=src/main/AndroidManifest.xml
aars=$(tr : ' ' < "$T/aars.txt")
if ! cmp -s "$T/aars.txt" "$A/list"; then
  rm -rf "$A" "$T/resources.ap_"; mkdir -p "$A"
  for f in $aars; do
    d=$A/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
    done
    [ -d "$d/res" ] || continue
    # aapt v1 with the API 29 framework: drop v30+ folders, rewrite what it cannot read
    rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
    find "$d/res" -path '*/res/values*' -name '*.xml' -exec sed -i \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
      -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<dimen name="\([^"]*\)">\([^<]*%\)</dimen>|<item name="\1" type="dimen">\2</item>|g' {} +
    find "$d/res" -name '*.xml' ! -path '*/res/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
  done
  cp "$T/aars.txt" "$A/list"
fi
pkg() { grep -om1 'package="[^"]*"' "$1" | cut -d'"' -f2; }
if [ ! -f "$T/resources.ap_" ] || [ -n "$(find src/main/res $M -newer "$T/resources.ap_")" ]; then
  pkgs=() res=(-S src/main/res)
  for f in $aars; do
    d=$A/$(basename "$f" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(pkg "$d/AndroidManifest.xml")")
  done
  rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
  aapt package -f -m --auto-add-overlay -M $M -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
fi
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/$M" "$T/resources.ap_" "$(pkg $M)" > "$T/test-classes/com/android/tools/test_config.properties"
