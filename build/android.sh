#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by pom.xml in generate-sources: unpacks the AARs
# that maven-dependency-plugin copied to target/aars, makes R.java and the resource apk with Debian's aapt,
# builds the engine stand-in (stubs/caldalor.c) with gcc, and tells Robolectric where the apk and manifest are.
# $1: the JDK whose JNI headers the stand-in is built against.
set -euo pipefail
jdk=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/native" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt 1 knows <item type="id"> but not the newer <id> form
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/caldalor.c -o "$t/native/libcaldalor.so"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
