#!/usr/bin/env bash
# Puts the libraries' AAR classes on the class path and builds the resource table with Debian's aapt
# (run by Maven in generate-sources; see BUILD notes in README.md).
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
mkdir -p $t/classes $t/aars/test-classes $t/generated-sources/r
pkgs=() ; res=()
unjar() { if [ -n "$(unzip -Z1 "$1" 2>/dev/null)" ]; then unzip -qo "$1" -d "$2" && rm -rf "$2/META-INF"; fi; }
for aar in $t/aars/main/*.aar; do
  d=$t/aars/x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unjar "$j" $t/classes; fi; done
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
for aar in $t/aars/test/*.aar; do
  if [ -f "$aar" ]; then unzip -qo -p "$aar" classes.jar > $t/aars/tmp.jar; unjar $t/aars/tmp.jar $t/aars/test-classes; fi
done
[ -f src/main/AndroidManifest.xml ] || { echo "prepare-android: no manifest yet, aapt skipped"; exit 0; }
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R class is the first commit's src/main/java/com/welneren/pro/R.java.
rm -f $t/generated-sources/r/com/welneren/pro/R.java
