#!/usr/bin/env bash
# Unpacks the support library and Play services AARs (copied by maven-dependency-plugin into
# target/aar) and compiles the app's resources together with theirs using Debian's aapt.
#   target/classes       the AARs' classes (test-only AARs go to target/aar/test-classes, on
#                        Surefire's class path; out of test-classes, which Surefire scans)
#   target/generated-sources/r   R.java for the app and for every AAR package with resources
#   target/resources.ap_ the binary resources and manifest that Robolectric loads
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
x=$target/aar/x
mkdir -p "$x" "$target/classes" "$target/aar/test-classes" "$target/generated-sources/r"

unpack() { # aar, classes dir
    local d=$x/$(basename "$1" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        # exit 11: nothing to extract (support-v4's classes.jar is empty)
        [ -f "$j" ] && { unzip -qo "$j" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    return 0
}

res=(); pkgs=()
for a in "$target"/aar/main/*.aar; do
    unpack "$a" "$target/classes"
    d=$x/$(basename "$a" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
for a in "$target"/aar/all/*.aar; do
    [ -f "$target/aar/main/$(basename "$a")" ] || unpack "$a" "$target/aar/test-classes"
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
