#!/usr/bin/env bash
# Run by Maven: Capacitor, the AARs and the resources (ids as in R.java) for javac and Robolectric.
set -euo pipefail
cd target
npm pack -q @capacitor/android@7.4.4 >/dev/null && tar xzf capacitor-android-7.4.4.tgz
cap=package/capacitor/src/main
mvn -q dependency:copy -Dartifact=org.robolectric:android-all:14-robolectric-10818077 -DoutputDirectory=.
for a in dep/*.aar; do unzip -qo $a -d ${a%.aar}; done
for j in dep/*/classes.jar dep/*/libs/*.jar; do unzip -qo $j -x 'META-INF/*' -d classes >/dev/null; done
sed -i 's/<id name=/<item type="id" name=/' dep/*/res/values/values.xml
mkdir -p pub/values test-classes/com/android/tools
awk -F'[ =;]+' 'BEGIN{print "<resources>"} /final class/{t=$6} /static int/{if(t=="style")gsub("_",".",$5)
  print "<public type=\""t"\" name=\""$5"\" id=\""$6"\"/>"} END{print "</resources>"}' ../src/main/java/ru/jaltatra/app/R.java >pub/values/public.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I android-all-*.jar -S pub -S ../src/main/res \
  -S $cap/res $(printf ' -S %s' dep/*/res) -A ../src/main/assets -A $cap/assets -J $cap/java --custom-package com.getcapacitor.android \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' dep/*/AndroidManifest.xml | paste -sd:) -F app.ap_
javac -nowarn -d classes -cp 'classes:dep/*' $(find $cap/java -name '*.java')
echo "android_resource_apk=$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
