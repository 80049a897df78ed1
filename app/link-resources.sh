#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, the way the Android build would: R classes for
# live.tronix.tv and for every library package with resources, and one resource package that
# Robolectric loads (named, with the manifest, in com/android/tools/test_config.properties).
# Usage: link-resources.sh <repository root> <app target folder>
set -euo pipefail
root=$(cd "$1" && pwd)
out=$2
cap=$root/node_modules/@capacitor/android/capacitor/src/main
work=$out/aapt
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work/res" "$work/assets" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

# The first -S wins: the app's res, then Capacitor's, then the libraries'.
res=(-S "$root/src/main/res" -S "$cap/res")
packages=(com.getcapacitor.android)
assets=("$cap/assets")
for aar in "$root"/libs/aars/target/aar/*/; do
  name=$(basename "$aar")
  if [ -d "$aar/res" ]; then
    cp -r "$aar/res" "$work/res/$name"
    # aapt v1 takes neither the <id name="…"/> shorthand nor android:lStar, which the API 29
    # framework it links against lacks; a local attr keeps the styleable's field.
    find "$work/res/$name" -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$work/res/$name")
  fi
  [ -d "$aar/assets" ] && assets+=("$aar/assets")
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
assets+=("$root/src/main/assets")
for a in "${assets[@]}"; do cp -r "$a/." "$work/assets/"; done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$work/assets" -J "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --output-text-symbols "$work" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=live.tronix.tv
PROPS
