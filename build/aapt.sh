#!/usr/bin/env bash
# Unpacks each AAR beside itself, links src/main/res with every AAR's res/ through Debian's aapt: writes the R sources,
# the resource apk that Robolectric loads, and Robolectric's test_config.properties.
# Usage: aapt.sh <unpacked AAR dir> <target dir>
set -euo pipefail
aar=$1; out=$2
root=$(cd "$(dirname "$0")/.." && pwd)
gen=$out/generated-sources/r
mkdir -p "$gen" "$out/test-classes/com/android/tools"
pkgs="app app.core app.main app.res app.resources common common.app common.core core.app core.res flipboard.core flipboard.newsmaster"
res=()
for a in $(find "$aar" -name '*.aar'); do
  [ -d "${a%.aar}" ] || unzip -q -o "$a" -d "${a%.aar}"
done
for m in $(find "$aar" -name AndroidManifest.xml -not -path '*/androidx/test/*' | sort); do
  d=$(dirname "$m")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)"
done
extra=$(echo $pkgs | tr ' ' '\n' | grep -v '^flipboard.app$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=flipboard.app
EOT
