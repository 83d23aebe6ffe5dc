#!/usr/bin/env bash
# Run by Maven: gets Capacitor, unpacks the AARs, packages the resources with aapt (ids as in R.java).
set -euo pipefail
cd target
npm pack -q @capacitor/android@7.4.4 >/dev/null && tar xzf capacitor-android-7.4.4.tgz
cap=package/capacitor/src/main res=(-S pub -S ../src/main/res -S $cap/res) pkgs=
for a in dep/*.aar; do
  d=${a%.aar} && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -x 'META-INF/*' -d classes >/dev/null; done
  [ -s $d/R.txt ] || continue
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ ! -d $d/res ] || res+=(-S $d/res)
done
sed -i 's/<id name=/<item type="id" name=/' dep/*/res/values/values.xml
mkdir -p pub/values assets test-classes/com/android/tools
awk -F'[ =;]+' 'BEGIN{print "<resources>"} /final class/{t=$6} /static int/{n=$5; if(t=="style")gsub("_",".",n)
  print "<public type=\""t"\" name=\""n"\" id=\""$6"\"/>"} END{print "</resources>"}' \
  ../src/main/java/ru/jaltatra/app/R.java > pub/values/public.xml
cp -r ../src/main/assets/. $cap/assets/. assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I android-all-*.jar "${res[@]}" \
  -A assets -J $cap/java --custom-package com.getcapacitor.android --extra-packages ${pkgs#:} -F app.ap_
javac -nowarn -d classes -cp 'classes:dep/*' $(find $cap/java -name '*.java')
echo "android_resource_apk=$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
