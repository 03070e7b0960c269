#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (see ../shared/android-build.md):
# puts the AARs' classes on the class path, makes every R and the resource apk with aapt,
# and compiles src/main/aidl with Debian's aidl.
# Usage: prepare.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
framework_res=/usr/share/android-framework-res/framework-res.apk
aar_dir=$out/aar
rm -rf "$aar_dir" "$out/generated-sources/r" "$out/generated-sources/aidl"
mkdir -p "$aar_dir" "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/generated-sources/aidl"

read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t main_aars < <(read_list "$out/aars-main.txt")
mapfile -t test_aars < <(read_list "$out/aars-test.txt")

res_args=()
packages="com.soltador.common:com.soltador.utilities"
unpack() { # aar, classes folder
  local aar=$1 dest=$2 dir
  dir=$aar_dir/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt1 reads no aapt2-only <id name="x"/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
    local pkg
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
}
for aar in "${main_aars[@]}"; do unpack "$aar" "$out/classes"; done
for aar in "${test_aars[@]}"; do
  case " ${main_aars[*]} " in *" $aar "*) ;; *) unpack "$aar" "$out/test-classes" ;; esac
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework_res" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$packages"

mapfile -t aidl_files < <(find "$base/src/main/aidl" -name '*.aidl' 2>/dev/null | sort)
if [ ${#aidl_files[@]} -gt 0 ]; then
  aidl --lang=java -p"$base/build/framework.aidl" -I "$base/src/main/aidl" -o "$out/generated-sources/aidl" "${aidl_files[@]}"
fi
