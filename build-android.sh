#!/usr/bin/env bash
# Android steps of the Maven build: unpacks the AARs, lets Debian's aapt make R and target/app.apk
# (resources and assets, read by Robolectric), and builds the native engine stand-in with gcc.
# Usage: build-android.sh <target dir> <java home>
set -euo pipefail
target=$1
jhome=$2
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/r" "$target/aar-x"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 takes ids only as <item type="id">
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    ${extra:+--extra-packages "$extra"} \
    -J "$target/r" -F "$target/app.apk"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)

gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" \
    -o "$target/libgigboard.so" "$root/stubs/native/gigboard.c"
