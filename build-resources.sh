#!/usr/bin/env bash
# Build step (run by pom.xml): puts the AARs' classes on the class paths and makes every R class and the resource
# APK with Debian's aapt. Arguments: the build directory and framework-res.apk.
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")" && pwd)
command -v aapt >/dev/null || { echo "aapt is missing: install Debian's package aapt (apt-get install aapt)" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: install Debian's package android-framework-res" >&2; exit 1; }
mkdir -p "$target/aar" "$target/classes" "$target/aar-classes" "$target/aar-test-classes" "$target/generated-sources/r"
res=(); packages=(com.stepx.aiapp.app)
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar/$name"
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  if [ "$name" = monitor ] || [ "$name" = tracing ]; then # androidx.test serves the tests alone
    unzip -qo "$dir/classes.jar" -d "$target/aar-test-classes"; continue
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/aar-classes"
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done
mkdir -p "$target/test-classes"
cp -r "$target/aar-classes/." "$target/classes/"
cp -r "$target/aar-test-classes/." "$target/test-classes/"
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I "$framework" --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -A "$base/src/main/assets" -F "$target/resources.ap_"
