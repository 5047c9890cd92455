#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar-files
# (classes into target/classes, test-only ones into target/test-classes), then runs aapt on the app's
# resources and the AARs' resources, writing the R classes and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

if [ ! -f "$T/aar/.done" ]; then
    rm -rf "$T/aar"; mkdir -p "$T/aar"
    for f in "$T"/aar-files/*.aar; do
        name=$(basename "$f" .aar)
        dir="$T/aar/$name"
        unzip -q -o "$f" -d "$dir"
        case "$name" in androidx.test*) dest="$T/test-classes" ;; *) dest="$T/classes" ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
    done
    touch "$T/aar/.done"
fi

res_args=()
packages=()
for dir in "$T"/aar/*/; do
    case "$dir" in */androidx.test*) continue ;; esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/garderio.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own Manifest class in src/main/java.
rm -f "$T/generated-sources/r/id/garderio/garderio/Manifest.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/garderio.ap_
android_custom_package=id.garderio.garderio
EOF
