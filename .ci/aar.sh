#!/bin/sh
# Unpacks the AAR dependencies (classes into target/classes, res for aapt) and generates R.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/res
RES=""; PKGS=""
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    # aapt 1 reads <item type="id"> but not the newer <id> tag
    find $d/res -name '*.xml' -exec sed -i -e "/android:lStar/d" -e "s/<id name=/<item type=\"id\" name=/g" -e "s/<attr format=\"[a-z|]*\" name=\"android:/<attr name=\"android:/g" {} +
    RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    PKGS="$PKGS:$p"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $RES \
  --extra-packages ${PKGS#:} -I /usr/share/android-framework-res/framework-res.apk -F $T/res/resources.ap_
