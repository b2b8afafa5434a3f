#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin at generate-sources):
# puts the AARs' classes on the class paths, links every resource with Debian's aapt into one
# resource apk with an R class per library package, and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
AAR=$T/aar
GEN=$T/generated-sources/r
mkdir -p "$AAR" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# unpack NAME.aar into $AAR/NAME and its classes (classes.jar, libs/*.jar) into $2
unpack() {
    local aar=$1 dest=$2 dir=$AAR/$(basename "$1" .aar)
    [ -d "$dir" ] && return 0
    rm -rf "$dir.tmp"
    unzip -qo "$aar" -d "$dir.tmp"
    for jar in "$dir.tmp"/classes.jar "$dir.tmp"/libs/*.jar; do
        # exit code 11: a jar with nothing but META-INF
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" || [ $? -eq 11 ]; fi
    done
    if [ -d "$dir.tmp/res" ]; then
        # aapt 1 doesn't know <id name="x"/>, and Debian's framework has no android:lStar
        find "$dir.tmp/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    fi
    mv "$dir.tmp" "$dir"
}

for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/all/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

res=() packages=ai.meldavex.grow
for aar in $T/aars/main/*.aar; do
    dir=$AAR/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$packages" -J "$GEN" -F $T/resources.ap_

# the app's R.java is hand-written: check that aapt gave its ids, then keep only the hand-written one
app=ai/meldavex/app/maker/viewer/R.java
missing=$(grep -oE '[a-zA-Z_0-9]+ = 0x7f[0-9a-f]+' src/main/java/$app | while read -r line; do
    grep -qF "int ${line%% *}=${line##* }" "$GEN/$app" || echo "$line"; done)
[ -z "$missing" ] || { echo "aapt gave other ids than R.java for: $missing" >&2; exit 1; }
rm "$GEN/$app"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ai.meldavex.app.maker.viewer
EOF
