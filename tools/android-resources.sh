#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar
# (their classes into target/classes, androidx.test's into target/test-classes), then has aapt
# make R for the app and each library package, and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
out=$PWD/target
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=""
packages=""
for aar in "$out"/aar/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    case $(basename "$aar") in
        androidx.test*) classes=$out/test-classes ;;
        *) classes=$out/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ "$classes" = "$out/classes" ] && [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
        packages="$packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(echo $packages | tr ' ' '\n' | sort -u | paste -sd: -)" \
    -J "$out/generated-sources/r" -F "$out/rammanagerlite.apk"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/rammanagerlite.apk
android_custom_package=com.dorterix.rammanagerlite
PROPERTIES
