#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies
# has copied the AAR dependencies to target/aar/<scope>/.
set -eu
cd "$(dirname "$0")"
T=$PWD/target
# Library packages whose R class is a file in src/main/java (must not be generated).
SKIP=" androidx.cardview androidx.lifecycle.viewmodel.savedstate "
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
res="" pkgs=""
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for aar in "$T"/aar/*/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir "$d" && x "$aar" "$d"
  case "$aar" in */test/*) out=$T/test-classes;; *) out=$T/classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then x "$j" "$out"; fi
  done
  # test-scope AARs (androidx.test:monitor etc. from Robolectric) only contribute classes
  if [ "$out" = "$T/test-classes" ] || [ ! -d "$d/res" ]; then continue; fi
  res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  case "$SKIP" in *" $p "*) continue;; esac
  if [ -s "$d/R.txt" ]; then pkgs="$pkgs:$p"; fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.evleren.jiwstore
PROPS
