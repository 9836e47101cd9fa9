#!/usr/bin/env bash
# Android resources for the Maven build (no Android SDK here): unpacks the androidx AARs that Maven
# copied to target/aar, puts their classes on the class path, links all resources with Debian's aapt
# against its framework-res.apk, and writes the test config through which Robolectric finds them.
# The committed src/main/java/.../R.java stays the app's R class; aapt's R classes of the libraries
# go to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes test-classes/com/android/tools generated-sources/r
res=()
packages=()
for scope in main test; do
  classes=classes
  [ "$scope" = test ] && classes=test-classes
  for aar in aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$scope" = main ] && [ -d "$dir/res" ] || continue
    # aapt v1 reads ids only as <item type="id" .../>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
rm generated-sources/r/de/zenrotra/alina/app/R.java
top=$(cd .. && pwd)
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/target/resources.ap_
android_custom_package=de.zenrotra.alina.app
END
