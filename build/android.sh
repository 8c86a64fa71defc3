#!/usr/bin/env bash
# Unpacks the AARs and the apklib that Maven copied into target/, and runs Debian's aapt over the app's
# resources and theirs: R classes for every package, and the resources APK that Robolectric loads.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" \
    "$target/generated-sources/apklib" "$target/aar-res"

res_args=(-S "$root/src/main/res")
packages=com.zalivka.commons:com.zalivka.fingerpaint:android.support.v4 # v4: ExFilePickerActivity
jar_into() { # jar, folder; an empty jar (support-v4's) is no error
    unzip -qq -o "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
}
unpack() { # archive, folder for classes
    local lib=$1 out=$2 name
    name=$(basename "$lib")
    name=${name%.*}
    rm -rf "$target/aar-res/$name" && mkdir -p "$target/aar-res/$name"
    unzip -q -o "$lib" -d "$target/aar-res/$name"
    if [ -f "$target/aar-res/$name/classes.jar" ]; then
        jar_into "$target/aar-res/$name/classes.jar" "$out"
    fi
    for jar in "$target/aar-res/$name"/libs/*.jar; do
        # the apklib's bundled support-v4 jar is an old copy of what the AARs bring: keep theirs
        if [ -f "$jar" ] && [ "${lib##*.}" != apklib ]; then jar_into "$jar" "$out"; fi
    done
    if [ -d "$target/aar-res/$name/src" ]; then
        cp -r "$target/aar-res/$name/src/." "$target/generated-sources/apklib/"
        # the apklib was written for an older SDK, where LinearLayout had no method of this name
        sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
            "$target/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java"
    fi
    if [ -n "$(ls -A "$target/aar-res/$name/res" 2>/dev/null)" ]; then
        res_args+=(-S "$target/aar-res/$name/res")
        packages="$packages:$(grep -o 'package="[^"]*"' "$target/aar-res/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
}
for lib in "$target"/aars/*.apklib "$target"/aars/*.aar; do # the apklib first: its old support-v4 jar must not win
    if [ -f "$lib" ]; then unpack "$lib" "$target/classes"; fi
done
for lib in "$target"/test-aars/*.aar; do # the test class path's own AARs (androidx.test's), classes only
    if [ ! -f "$target/aars/$(basename "$lib")" ]; then
        jar_into "$lib" "$target/test-aars/unpacked" && jar_into "$target/test-aars/unpacked/classes.jar" "$target/test-aar-classes"
    fi
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.zalivka.animatioo
PROPS
