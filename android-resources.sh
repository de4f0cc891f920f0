#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library's AARs (their classes onto the class
# paths), makes R with Debian's aapt and tells Robolectric where the manifest, assets and resources are.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for a in $T/aars/main/*.aar $T/aars/test/*.aar; do
    n=$(basename $(dirname $a))-$(basename $a .aar)
    mkdir -p $T/aar/$n
    unzip -qo $a -d $T/aar/$n
done
for d in $T/aar/main-*; do
    if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*' || test $? = 11; fi
done
for d in $T/aar/test-*; do
    if [ -f $d/classes.jar ] && [ ! -d $T/aar/main-${d#$T/aar/test-} ]; then
        unzip -qo $d/classes.jar -d $T/test-classes -x 'META-INF/*' || test $? = 11
    fi
done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/main-*/AndroidManifest.xml | sort -u | paste -sd:)
res=
for d in $T/aar/main-*/res; do res="$res -S $d"; done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -S src/main/res $res \
    --extra-packages $pkgs -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.rennono.RatSounds\n' \
    $PWD/src/main/AndroidManifest.xml $PWD/src/main/assets $PWD/$T/resources.ap_ \
    > $T/test-classes/com/android/tools/test_config.properties
