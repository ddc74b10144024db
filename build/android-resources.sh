#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the AARs are copied into target/aar/.
# - puts every AAR's classes.jar onto the class path (unpacked into target/classes);
# - compiles the app's res and assets with Capacitor's and the AARs' res into target/resources.ap_
#   and writes R for the app, for com.getcapacitor.android and for each AAR package.
set -euo pipefail

base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
capacitor="$base/node_modules/@capacitor/android/capacitor/src/main"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets" "$target/aar-unpacked"

res_args=(-S "$base/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for file in "$target"/aar/*.aar; do
    aar="$target/aar-unpacked/$(basename "$file" .aar)"
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$target/classes"
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # Debian's aapt (v1) rejects <id name="..."/> in values: rewrite it on the unpacked copy.
        find "$aar/res" -path '*/values*/*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$aar/res")
    fi
    package="$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
    case ":$packages:" in
        *":$package:"*) ;;
        *) packages="$packages:$package" ;;
    esac
done

cp "$capacitor/assets/native-bridge.js" "$target/assets/"
cp -r "$base/src/main/assets/." "$target/assets/"

# The TV shortcut template (assets/leanback_template.apk) from src/main/leanback_template. UTF-16
# string pools let BinaryXmlEditor rewrite the label's length along with it. Its Java is compiled
# against android-all (the jar's path is this script's argument) and D8 (target/leanback-tools,
# which Maven fills) makes classes.dex of it, kept apart from the app's own classes.
template="$base/src/main/leanback_template"
tools="$target/leanback-tools"
android_all="$1"
rm -rf "$target/leanback-template"
mkdir -p "$target/leanback-template/classes" "$target/leanback-template/dex"
javac --release 8 -cp "$android_all" \
    -d "$target/leanback-template/classes" $(find "$template/java" -name '*.java')
java -cp "$tools/r8.jar" com.android.tools.r8.D8 --release --min-api 23 --lib "$android_all" \
    --output "$target/leanback-template/dex" $(find "$target/leanback-template/classes" -name '*.class')
aapt package -f --utf16 -M "$template/AndroidManifest.xml" -S "$template/res" -A "$template/assets" \
    -I "$framework" -F "$target/assets/leanback_template.apk" "$target/leanback-template/dex"

aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" -A "$target/assets" --auto-add-overlay --extra-packages "$packages" \
    -I "$framework" -F "$target/resources.ap_"
