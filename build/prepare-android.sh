#!/usr/bin/env bash
# Unpacks the AAR dependencies (Maven puts none on a class path) into the class output folder and
# compiles the app's and the AARs' resources with aapt into R classes and a resource apk for
# Robolectric.  Usage: prepare-android.sh AAR_DIR CLASSES_DIR R_DIR
set -euo pipefail
aars=$1 classes=$2 rdir=$3
unpacked=target/aar-unpacked
rm -rf "$unpacked" "$rdir"
mkdir -p "$unpacked" "$classes" "$rdir"

res_args=(-S src/main/res)
packages=(it.onit.servizisanita)
for aar in "$aars"/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
    -J "$rdir" -F target/resources.ap_ --extra-packages "$extra"
