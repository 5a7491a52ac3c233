#!/bin/bash
# Unpacks the AAR and apklib libraries that Maven copied to target/deps, makes R with Debian's aapt,
# and writes the resource config that Robolectric reads. Run by the pom in generate-sources.
set -e
T="$PWD/target"
rm -rf "$T/aar" "$T/apklib" "$T/generated-sources/aapt" "$T/generated-sources/apklib"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/aapt" "$T/generated-sources/apklib/com/viewpagerindicator" "$T/test-classes/com/android/tools"
for f in "$T"/deps/*.aar; do
    n=$(basename "$f" .aar)
    unzip -qo "$f" -d "$T/aar/$n"
    if [ -f "$T/aar/$n/classes.jar" ]; then unzip -qo "$T/aar/$n/classes.jar" -d "$T/classes" -x 'META-INF/*'; fi
done
unzip -qo "$T"/deps/library.apklib 'res/*' -d "$T/apklib"
unzip -qoj "$T"/deps/library.apklib 'src/com/viewpagerindicator/CirclePageIndicator.java' 'src/com/viewpagerindicator/PageIndicator.java' \
    -d "$T/generated-sources/apklib/com/viewpagerindicator"
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat:com.viewpagerindicator \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$T/aar/appcompat-v7/res" -S "$T/apklib/res" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
mkdir -p "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.lanralio.freebee
PROPS
