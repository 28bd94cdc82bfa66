#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) right after maven-dependency-plugin copied every
# AAR dependency into target/aar/<scope>/. Usage: android-build.sh <java.home>
set -euo pipefail
cd "$(dirname "$0")"
JH=$1 T=$PWD/target FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 1. Unpack each X.aar into X/ (plexus-archiver has no 'aar' unarchiver, so dependency:unpack can't),
#    and each AAR's classes.jar + libs/*.jar into target/classes (compile/runtime) or target/test-classes (test).
#    aapt (v1) rejects aapt2's <id name="x"/> shorthand in values files: rewrite it as <item type="id" .../>.
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$JH/bin/jar" xf "$1"); fi; }  # unzip is faster
mkdir -p $T/classes $T/test-classes
for a in $T/aar/*/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; x "$a" "$d"
  sed -i 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
  [[ $a == $T/aar/test/* ]] && out=$T/test-classes || out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$out"; done
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF

# 2. aapt: app res first (wins), then every non-test AAR's res as overlay; R.java for the app package
#    and for each AAR's manifest package (--extra-packages); app.ap_ = binary manifest + resources.arsc + assets.
S=() P=()
for d in $T/aar/{compile,runtime}/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -f "$d/R.txt" ] && [ ! -s "$d/R.txt" ] && continue   # AAR code uses no R class of its own
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res "${S[@]}" -A src/main/assets \
  --extra-packages "$(printf '%s\n' "${P[@]}" | grep . | sort -u | paste -sd:)" \
  -J $T/generated-sources/r -F $T/app.ap_ > $T/aapt.log 2>&1 || { cat $T/aapt.log >&2; exit 1; }

# 3. Robolectric's build-system API (read by RobolectricTestRunner from the test class path)
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$T/app.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties

# 4. The native stand-ins of stubs/native (the engine library and libfmod), one .so per C file, on
#    java.library.path (surefire's argLine sets it to target/native)
mkdir -p $T/native
for c in stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/lib$(basename "${c%.c}").so" "$c"
done
