#!/usr/bin/env bash
# Maven has no AAR support. This script, run by exec-maven-plugin in generate-sources:
#  1. unpacks every AAR that maven-dependency-plugin copied (transitive ones included)
#     main AARs:  target/aar-files/*.aar      -> target/aar/<groupId.artifactId>/
#     test AARs:  target/aar-test-files/*.aar -> target/aar-test/<groupId.artifactId>/
#  2. unzips each classes.jar (+ libs/*.jar) into target/classes resp. target/test-classes,
#     which Maven already puts on the compile / test class path;
#  3. runs Debian's aapt (v1) over src/main/res + every AAR res/ -> target/resources.ap_ and
#     R.java for the app package, the extra packages given, and every AAR package that has res.
# Usage: android-prep.sh <basedir> <extra packages, colon-separated>
set -euo pipefail
BASEDIR=$1; EXTRA=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
cd "$BASEDIR"
T=target

unpack() { # <aar files dir> <unpack dir> <classes dir>
  local src=$1 dst=$2 classes=$3
  rm -rf "$dst"; mkdir -p "$dst" "$classes"
  shopt -s nullglob
  for aar in "$src"/*.aar; do
    local name; name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dst/$name"
    for j in "$dst/$name"/classes.jar "$dst/$name"/libs/*.jar; do
      # keep META-INF: kotlinc needs META-INF/*.kotlin_module to see top-level/extension fns
      [ -f "$j" ] && unzip -q -o "$j" -d "$classes"
    done
    rm -f "$classes/META-INF/MANIFEST.MF"
  done
  shopt -u nullglob
  # aapt v1 vs. AARs built for aapt2: rewrite the values XML it rejects
  #  <id name="x"/>                          -> <item type="id" name="x"/>
  #  <attr format="..." name="android:x"/>   -> <attr name="android:x"/>  (re-declared framework attr)
  find "$dst" -path '*/res/values*/*.xml' -type f -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/name="android:/s#[[:space:]]format="[^"]*"##' {} +
}
unpack $T/aar-files $T/aar $T/classes
unpack $T/aar-test-files $T/aar-test $T/test-classes

GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
res_args=(-S src/main/res)
pkgs=$EXTRA
for d in $T/aar/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res_args+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n1 | cut -d'"' -f2 || true)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)

cmd=(aapt package -f -m --auto-add-overlay
  -M src/main/AndroidManifest.xml
  -I "$FRAMEWORK"
  "${res_args[@]}" "${asset_args[@]}"
  -J "$GEN"
  -F "$T/resources.ap_"
  --extra-packages "$pkgs")
[ -n "${AAPT_VERBOSE:-}" ] && echo "+ ${cmd[*]}"
"${cmd[@]}" || { echo "FAILED: ${cmd[*]}" >&2; exit 1; }
