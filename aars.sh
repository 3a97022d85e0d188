#!/usr/bin/env bash
# Build step run by Maven: unpacks each AAR in target/aar, puts its classes into target/classes,
# and links all their resources with the manifest through Debian's aapt into target/r2diag.ap_
# (the resource package Robolectric loads), writing each library's R into generated-sources/r.
set -e
cd target/aar
res=() packages=()
for aar in *.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d ../classes
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
rm -rf ../generated-sources/r && mkdir -p ../generated-sources/r
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J ../generated-sources/r -F ../r2diag.ap_
# The app keeps its own R.java in src/main/java.
rm ../generated-sources/r/org/obravia/r2diag/R.java
