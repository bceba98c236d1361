#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt, as the Android SDK's build tools would. The AARs
# that Maven copied to target/aar-main and target/aar-test are extracted: their classes go to
# target/classes or target/test-classes, their resources are compiled with the app's into
# target/resources.ap_, and aapt writes the libraries' R classes (the app's own R.java is kept).
# Last, Robolectric is told where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
sdirs=() pkgs=()
mkdir -p $t/aar-x
for aar in $t/aar-main/*.aar $t/aar-test/*.aar; do
  name=$(basename "$aar" .aar) scope=$(basename "$(dirname "$aar")")
  [ "$scope" = aar-test ] && [ -e "$t/aar-main/$name.aar" ] && continue
  d=$t/aar-x/$name
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  out=$t/classes && [ "$scope" = aar-test ] && out=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 does not know the short form <id name="x"/> that newer libraries use.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    sdirs+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    [ "$pkg" != androidx.appcompat ] && pkgs+=("$pkg")
  fi
done
mkdir -p $t/generated-sources/r
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${sdirs[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -m -J $t/generated-sources/r \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.lanvobex.autopan
END
