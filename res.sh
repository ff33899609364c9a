#!/bin/sh
# Maven puts no AAR on a class path: unpack each AAR's classes into target/classes, then let aapt
# build R (for the app and each AAR package) and target/res.apk, Robolectric's resources.
# aapt v1 wants <item type="id"> where AARs write <id>.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res= pkgs=
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $d/res"
  fi
  [ ! -s "$d/R.txt" ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "${pkgs#:}" -F res.apk
javac -nowarn -d classes $(find gen -name R.java)
