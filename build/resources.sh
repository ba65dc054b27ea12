#!/usr/bin/env bash
# Builds the Android resource table and the R classes with Debian's aapt, and puts the classes of
# the AndroidX AARs on the class path (Maven cannot read an AAR itself).
# Usage: resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$(realpath "$1")
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
work=$aars/unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

# unpack <file> <dir>
unpack() { mkdir -p "$2" && (cd "$2" && jar xf "$1"); }

res=()
packages=()
for aar in "$aars"/main/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unpack "$aar" "$dir"
  [ -f "$dir/classes.jar" ] && unpack "$dir/classes.jar" "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 reads ids only as <item type="id" .../>.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# AARs that only the tests use (Robolectric's androidx.test) go to the test class path.
for aar in "$aars"/test/*.aar; do
  [ -e "$aars/main/$(basename "$aar")" ] && continue
  dir=$work/test-$(basename "$aar" .aar)
  unpack "$aar" "$dir"
  [ -f "$dir/classes.jar" ] && unpack "$dir/classes.jar" "$target/test-classes"
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric reads the app's manifest and resource table from this class-path file.
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alrator.puddibear.china
PROPS
