#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources): bash android-prepare.sh <basedir> <builddir>
# Needs the Debian packages aapt, android-framework-res and unzip.
#  1. explodes every AAR that maven-dependency-plugin copied to target/aars/{main,test}
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test),
#     so kotlinc, javac and Surefire see them (Maven puts no AAR on a class path)
#  3. compiles src/main/res + every AAR's res with Debian's aapt against the API-29 framework-res.apk into
#     target/resources.apk, and writes R.java for dev.solnetor.galletra and for each AAR package with a non-empty R.txt
#     (library code references its own R class, e.g. androidx.compose.ui.R$id, at run time)
#  4. links src/main/java into target/main-sources, less the files build-support/excluded-sources.txt names
#  5. writes target/kotlin-common-sources.args: -Xcommon-sources=<every source file that declares an expect>
#     and the maplibre-compose stand-in
set -euo pipefail
BASE=${1:?basedir}; T=${2:?builddir}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] ||
  { echo "android-prepare: needs 'apt-get install aapt android-framework-res unzip'" >&2; exit 1; }
GEN=$T/generated-sources/aapt
rm -rf "$T/aar-exploded" "$T/aar-res" "$GEN"
mkdir -p "$T/aar-exploded" "$T/aar-res" "$GEN" "$T/classes" "$T/test-classes"
res_dirs=(); pkgs=(); n_aar=0
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    n_aar=$((n_aar + 1)); name=$(basename "$aar" .aar); d=$T/aar-exploded/$name
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' >/dev/null; fi
    done
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
      r=$T/aar-res/$name; cp -r "$d/res" "$r"
      # aapt v1 + API-29 framework: drop qualifier dirs newer than API 29 (values-v31 ... refer to @android:
      # resources API 29 lacks) and rewrite the aapt2-only <id name=".."/> shorthand
      find "$r" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      res_dirs+=("$r")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
args=(package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml")
[ -d "$BASE/src/main/res" ] && args+=(-S "$BASE/src/main/res")
for r in "${res_dirs[@]}"; do args+=(-S "$r"); done
args+=(-I "$FW" -J "$GEN" -F "$T/resources.apk")
[ -n "$extra" ] && args+=(--extra-packages "$extra")
# declare-styleables may name framework attrs newer than API 29 (androidx.core: android:lStar): strip and retry
stripped=()
for attempt in $(seq 1 20); do
  if out=$(aapt "${args[@]}" 2>&1); then break; fi
  attr=$(printf '%s\n' "$out" | sed -n 's/.*unable to find attribute android:\([A-Za-z0-9_]*\).*/\1/p' | head -1)
  if [ -z "$attr" ] || [ "$attempt" = 20 ]; then printf '%s\n' "$out" >&2; exit 1; fi
  echo "android-prepare: API-29 framework lacks android:$attr; dropping it from library declare-styleables"
  grep -rlZ "android:$attr\"" "$T/aar-res" | xargs -0 -r sed -i -E "s#<attr name=\"android:$attr\"[[:space:]]*/>##g"
  stripped+=("$attr")
done
# library bytecode still reads R.styleable.<Styleable>_android_<attr> (e.g. androidx.core's ColorStateListInflaterCompat):
# alias it to the same-named app attr's index (<Styleable>_<attr>) so it resolves; android:<attr> itself is then ignored
for attr in "${stripped[@]}"; do
  find "$GEN" -name R.java -exec sed -i -E \
    "s/^([[:space:]]*)public static final int ([A-Za-z0-9_]+)_$attr = ([0-9]+);/&\n\1public static final int \2_android_$attr = \3;/" {} +
done
echo "android-prepare: $n_aar AARs, ${#res_dirs[@]} res dirs, R classes for $(echo "$extra" | tr ':' '\n' | grep -c .) library packages + app -> $T/resources.apk"
rm -rf "$T/main-sources"; cp -rs "$BASE/src/main/java" "$T/main-sources"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASE/build-support/excluded-sources.txt" | while read -r f; do
  if [ -n "$f" ]; then rm -f "$T/main-sources/$f"; fi
done
# (the maplibre-compose stand-in too: the common map/MapDefaults.kt names its MapOptions)
common=$({ grep -RlE '^\s*(@\w+\s+)*((internal|public)\s+)?expect\s' "$T/main-sources" "$BASE/src/commonMain/kotlin" 2>/dev/null || true
  find "$BASE/stubs/maplibre-compose/src/main/kotlin" -name '*.kt' 2>/dev/null || true; } | sort | paste -sd, -)
if [ -n "$common" ]; then printf -- '-Xcommon-sources=%s\n' "$common"; fi > "$T/kotlin-common-sources.args"
