#!/bin/sh
# Puts the classes of the AARs that Maven copied to target/aar on the class paths (main into
# target/classes, test into target/test-classes) and packs the app's resources, with those of the
# main AARs, into target/resources.ap_ for Robolectric. aapt also writes each library's R class.
set -e
cd "$(dirname "$0")/.."
T=target
res=""
pkgs=""
for kind in main test; do
  out=$T/classes
  [ $kind = test ] && out=$T/test-classes
  mkdir -p $out
  for aar in $T/aar/$kind/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $kind = test ] && continue
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    if [ -d "$d/res" ]; then
      # Debian's aapt reads neither <id name="x"/> nor the android:lStar attribute of API 31.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
      res="$res -S $d/res"
    fi
  done
done
rm -rf $T/generated-sources/aapt
mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
  -J $T/generated-sources/aapt --extra-packages "${pkgs#:}"
# The app's own R.java stays in src/main/java with its fixed ids (res/values/public.xml).
rm $T/generated-sources/aapt/com/melnonex/app/R.java
