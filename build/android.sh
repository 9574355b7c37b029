#!/usr/bin/env bash
# Android build steps that Maven lacks (run at generate-sources, from pom.xml):
# unpacks the AARs that maven-dependency-plugin copied, jetifies SmartRefreshLayout, makes the two textual fixes
# that this older aapt needs, runs aapt for R and the resource package, puts the AARs' classes in target/classes,
# and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
T=$base/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/jetified" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(); pkgs=()
for f in "$T"/aars/*.aar; do
    n=$(basename "$f" .aar)
    case "$n" in
        refresh-*)
            [ -f "$T/jetified/$n.aar" ] || java -cp "$T/jetifier/*" build/Jetify.java "$f" "$T/jetified/$n.aar" >/dev/null 2>&1
            f=$T/jetified/$n.aar ;;
    esac
    d=$T/aar/$n
    unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
        [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && pkgs+=("$pkg")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$FW" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.garlator.hdbid
PROPS
