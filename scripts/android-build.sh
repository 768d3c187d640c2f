#!/usr/bin/env bash
# Runs inside the Maven build (generate-sources): unpacks the support-library AARs and the
# ViewPagerIndicator apklib copied to target/android-libs, puts their classes on the class path
# (target/classes, or target/test-libs for test-only AARs), runs Debian's aapt for R and the
# binary resources Robolectric reads, writes Robolectric's test_config.properties and makes the
# key store that the backend replacement in stubs/backend serves TLS with.
set -euo pipefail
target=$1
storepass=$2
address=$3
base=$(cd "$(dirname "$0")/.." && pwd)
libs=$target/android-libs
work=$target/android-unpacked
gen=$target/generated-sources/r
vpi=$target/generated-sources/viewpagerindicator
mkdir -p "$work" "$gen" "$vpi" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$libs"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  out=$target/classes
  case "$name" in androidx.test.*) out=$target/test-libs ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for apklib in "$libs"/*.apklib; do
  dir=$work/$(basename "$apklib" .apklib)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$apklib" -d "$dir"
    cp -r "$dir/src/." "$vpi/"
  fi
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.velriza
PROPS

sed "s/^127\.0\.0\.1 /$address /" "$base/stubs/hosts" > "$target/hosts"
if [ ! -f "$target/backend.p12" ]; then
  san=$(grep -v '^#' "$base/stubs/hosts" | awk 'NF {printf "%sdns:%s", (n++ ? "," : ""), $2}')
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=backend replacement" -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$target/backend.p12" -storepass "$storepass" >/dev/null 2>&1
fi
