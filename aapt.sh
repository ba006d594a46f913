#!/bin/bash
# Unpacks the AARs (their classes into target/classes) and compiles the app's resources with theirs:
# R classes for the app, its library packages and every AAR, and the resource file Robolectric loads.
set -e
cd "$(dirname "$0")"
args=() pkgs=(com.landeto.clo com.landeto.common com.landeto.downloaderlibrary com.example.readerlib com.radaee.viewlib)
mkdir -p target/classes target/generated-sources/r target/classes/com/android/tools
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes -x 'META-INF/MANIFEST.MF'
done
# The assets aapt packs: src/main/assets with MathJax 2.7 (npm package mathjax, package.json) staged
# under js/vendor/mathjax, less its unminified copy, its tests and the web fonts of its HTML-CSS
# output (the chapter pages use the SVG output, config MML_SVG).
[ -d node_modules/mathjax ] || npm ci --no-audit --no-fund
rm -rf target/assets && mkdir -p target/assets/js/vendor && cp -r src/main/assets/. target/assets/
cp -r node_modules/mathjax target/assets/js/vendor/ && rm -rf target/assets/js/vendor/mathjax/{unpacked,test,fonts}
args+=(-A target/assets)
for d in target/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
# Debian's aapt (v1) knows no navigation resource type: the graphs in src/main/res/navigation are
# compiled as xml resources from a staged copy of res/, and each R class gets a navigation class
# holding their ids (NavInflater reads any XML resource).
rm -rf target/res && cp -r src/main/res target/res
navs=$(ls target/res/navigation 2>/dev/null | sed 's/\.xml$//' | paste -sd'|')
[ -n "$navs" ] && mkdir -p target/res/xml && mv target/res/navigation/*.xml target/res/xml/ && rmdir target/res/navigation
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S target/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F target/resources.ap_
for r in $([ -n "$navs" ] && grep -rl 'class xml {' target/generated-sources/r); do
  ids=$(awk '/class xml \{/{x=1;next} x&&/^    \}/{x=0} x' "$r" | grep -E "int ($navs)=")
  sed -i '$d' "$r" && printf '    public static final class navigation {\n%s\n    }\n}\n' "$ids" >> "$r"
done
printf 'android_resource_apk=%s/target/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\n' \
  "$PWD" "$PWD" > target/classes/com/android/tools/test_config.properties
