#!/usr/bin/env bash
# Run by the build (maven-antrun-plugin): unpacks each AAR named in target/aars.properties,
# puts its classes into target/classes, and links the app's resources with theirs into
# target/resources.apk, writing the R classes into target/r.
set -euo pipefail
mkdir -p target/aar target/r target/classes
res=() packages=()
for aar in $(sed -n 's/^[^#][^=]*=//p' target/aars.properties); do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J target/r -F target/resources.apk
