#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aar), puts their classes on the class path and links
# the app's resources with theirs through Debian's aapt: R.java for the app and each library
# package, and target/resources.ap_ with the assets, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar/test-classes/com/android/tools $T/generated-sources/r $T/aar/x
res_args=()
packages=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; }
  if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/aar/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.fragment's R$drawable is a source file of this project: aapt must not write it again.
    [ "$pkg" = androidx.fragment ] || packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets --extra-packages "$extra" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/aar/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evtavan.violintuner
PROPS
