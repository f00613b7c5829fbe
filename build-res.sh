#!/usr/bin/env bash
# Compiles the resources with Debian's aapt: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, makes the R classes (the app's and each library's) and the resource apk that
# Robolectric reads, and unpacks each AAR's classes.jar into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/aar-classes" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/aar-classes"
    # material's resources use what aapt v1 cannot read; only its classes are needed.
    case "$aar" in */material-*) continue ;; esac
    if [ -d "$dir/res" ]; then
        # aapt v1 wants <item type="id" .../> where newer libraries write <id .../>.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' || true
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

rm -rf "$T/aar-classes/META-INF"
cp -r "$T/aar-classes/." "$T/classes/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    ${extra:+--extra-packages "$extra"} \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=tordetor.com.earthplus
PROPS
