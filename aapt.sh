#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes (the old
# support library's last, never over androidx's), their resources are packaged with the app's by
# aapt into target/app.ap_, and R is written for the app and each library package into target/r.
set -e
cd target
rm -rf aar-x && mkdir -p classes r aar-x
res= pkgs=com.lornevan.table
for a in $(ls aar/*.aar | grep -v com.android.support) aar/com.android.support*.aar; do
  d=aar-x/$(basename $a .aar)
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qn $d/classes.jar -d classes
  case $a in *com.android.support*) continue ;; esac
  [ -d $d/res ] && res="$res -S $d/res"
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ --extra-packages $pkgs
