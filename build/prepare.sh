#!/usr/bin/env bash
# Puts the support AARs' classes on the class path (target/classes, target/test-classes)
# and runs Debian's aapt: R.java into target/generated-sources/r, resources into target/resources.ap_.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/tmp-aar"
unpack() { # aar-dir dest
  for aar in "$1"/*.aar; do
    rm -rf "$t/tmp-aar"/* && (cd "$t/tmp-aar" && jar xf "../../$aar" classes.jar)
    (cd "$2" && jar xf "$OLDPWD/$t/tmp-aar/classes.jar")
  done
}
unpack "$t/aar" "$t/classes"
unpack "$t/test-aar" "$t/test-classes"
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_"
