#!/usr/bin/env bash
# Puts the classes of the AARs on the classpath and makes R and the resources apk with Debian's aapt.
# Called by Maven in generate-sources with the build directory.
set -euo pipefail
target=$1
host=${2:-127.0.0.1}
jvm=${3:-}
top=$(cd "$(dirname "$0")/.." && pwd)
res_args=()
declare -A seen
packages=com.quanevo.dominiclub:com.quanevo.abtests

unpack() { # $1 aar folder, $2 classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] && [ -z "${seen[$(basename "$aar")]:-}" ] || continue
    seen[$(basename "$aar")]=1
    dir=$target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      # aapt v1 rejects <id name="x"/> in values
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} + 2>/dev/null || true
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

mkdir -p "$target/generated-sources/r" "$target/android" "$top/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/android/resources.ap_"

# Robolectric loads the app's resources through this file on the test classpath
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.quanevo.cc5
EOF

# The device's JVM: the servers' names point at this machine, and their certificate is trusted
echo "$jvm" > "$target/device.jvm"
printf '%s functions.example stats.example games-vendor.example support.example apple.com\n' "$host" > "$target/hosts"
[ -f "$target/device.p12" ] || keytool -genkeypair -keystore "$target/device.p12" -storetype PKCS12 -storepass device -keypass device \
  -alias servers -keyalg RSA -keysize 2048 -validity 3650 -dname CN=functions.example \
  -ext SAN=dns:functions.example,dns:stats.example,dns:games-vendor.example,dns:support.example,dns:apple.com >/dev/null 2>&1
