#!/bin/bash
# Android resource step (run by the build): unpacks the AARs' classes into target/classes, links the
# resources with Debian's aapt into target/resources.ap_ and compiles the R classes of the app and of every AAR.
set -e
cd target
rm -rf aars gen
mkdir -p aars gen classes/com/android/tools
S=() P=()
for a in aar/*.aar; do
  d=aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$d/res")
  fi
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.example.skilltx \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -m -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name '*.java')
echo "android_resource_apk=$PWD/resources.ap_" > classes/com/android/tools/test_config.properties
