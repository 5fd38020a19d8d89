#!/usr/bin/env bash
# Build step (called by pom.xml in generate-sources): unpacks the support library's AARs, puts their
# classes on the class path, runs Debian's aapt for R.java and the packed resources, and writes
# Robolectric's test_config.properties.
#   $1 = target dir, $2 = dir for the generated R.java files
set -euo pipefail
target=$1; gen=$2
base=$(pwd)
res_args=(-S src/main/res)
packages=()

unpack() { # $1 = aar folder, $2 = where its classes go
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir"; mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        [ "$2" = "$target/classes" ] || continue
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-aar-classes"

mkdir -p "$gen" "$target/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-config/com/android/tools"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=garsavik.myduino
PROPS
