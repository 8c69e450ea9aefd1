#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# TARGET/aars, puts the classes of each one's classes.jar into TARGET/classes (so they are on the
# compile and the test class path), and compiles src/main/res with every AAR's res into the
# resource APK that Robolectric loads (TARGET/resources.ap_), writing the R classes of the AARs'
# packages to TARGET/generated-sources/r. The app's own R.java stays as it is: res/values/public.xml
# pins its ids, and no second R is written for the app's package.
# Usage: aar.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
cd "$(dirname "$0")"
res=()
packages=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/res" ]; then
        # Debian's aapt knows ids only as <item type="id" .../>, not as the shorter <id .../>.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -F "$target/resources.ap_" -m -J "$target/generated-sources/r" \
    --custom-package "${packages[0]}" --extra-packages "$extra"
