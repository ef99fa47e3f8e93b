#!/bin/bash
# Compiles the app's resources with the AARs' into target/resources.ap_ (the apk that Robolectric loads)
# with Debian's aapt, and puts the AARs' classes and their R classes into target/classes.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/gen
mkdir -p $T/classes $T/gen $T/aar
RES=()
PACKAGES=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$d/res" ]; then
        # aapt1 rejects three forms in these libraries' XML
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/="@id\//="@+id\//g' {} +
        RES+=(-S "$d/res")
    fi
    PACKAGES+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${RES[@]}" \
    -J $T/gen --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -F $T/resources.ap_
# the committed R.java is the app's R
rm $T/gen/de/pellelix/android/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
