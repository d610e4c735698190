#!/usr/bin/env bash
# Unzips each AAR that Maven copied into target/aars: its classes go to target/classes, its res/
# goes to aapt, which makes R for the module's manifest package and for every AAR package.
# Also writes the Robolectric test config that points at the resources. Usage: android-res.sh MODULE_DIR
set -euo pipefail
mod=$(cd "$1" && pwd)
t="$mod/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/aar-x" "$t/generated-sources/r"
res_args=(); pkgs=()
for aar in "$t"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); x="$t/aar-x/$name"
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$t/classes" -x 'META-INF/*'
    # aapt 1 rejects <id name="x"/> in value files
    if [ -d "$x/res/values" ]; then
      find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    res_args+=(-S "$x/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
# Kotlin has no compiler excludes: both compilers read target/src-built, links to every source file that the
# pom's compiler <excludes> list leaves in (the Java files too, for Kotlin to resolve them).
if [ -f "$mod/pom.xml" ] && grep -q '<exclude>' "$mod/pom.xml"; then
  rm -rf "$t/src-built"; mkdir -p "$t/src-built"
  sed -n -E 's#.*<exclude>([^<]+)</exclude>.*#\1#p' "$mod/pom.xml" > "$t/excludes.txt"
  (cd "$mod/src/main/java" && find . -name '*.kt' -o -name '*.java') | sed 's#^\./##' | { grep -vxF -f "$t/excludes.txt" || true; } |
    while IFS= read -r f; do mkdir -p "$t/src-built/$(dirname "$f")"; ln -s "$mod/src/main/java/$f" "$t/src-built/$f"; done
fi
manifest="$mod/src/main/AndroidManifest.xml"
[ -f "$manifest" ] || exit 0
extra=$(IFS=:; echo "${pkgs[*]:-}")
args=(package -f -m --auto-add-overlay -M "$manifest" -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_")
[ -d "$mod/src/main/res" ] && args+=(-S "$mod/src/main/res")
[ -d "$mod/src/main/assets" ] && args+=(-A "$mod/src/main/assets")
args+=("${res_args[@]}")
[ -n "$extra" ] && args+=(--extra-packages "$extra")
aapt "${args[@]}"
pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$manifest" | head -1)
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$pkg
P
