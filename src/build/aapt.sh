#!/usr/bin/env bash
# Unpacks every AAR listed (in Maven resolution order) in $3, merges their classes into
# target/classes, and runs Debian's aapt (v1) once over the app res + the AARs' res,
# producing R.java (app, com.miririx.ocrlib, com.miririx.patternlockview and one per library
# R package) and target/<name>.ap_.
# usage: aapt.sh <basedir> <build-dir> <aar-list-file> <ap_-name>
set -euo pipefail
BASE=$1 OUT=$2 LIST=$3 APNAME=${4:-app.ap_}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

AARS=$OUT/aar GEN=$OUT/generated-sources/r CLASSES=$OUT/classes APK=$OUT/$APNAME
rm -rf "$AARS" "$GEN" "$APK"
mkdir -p "$AARS" "$GEN" "$CLASSES"

res_args=(-S "$BASE/src/main/res")
declare -A seen=()
# the app's own library packages, whose R classes the code imports
pkgs=(com.miririx.ocrlib com.miririx.patternlockview)
i=0
IFS=: read -r -a entries < "$LIST" || true
for aar in "${entries[@]}"; do
  [[ $aar == *.aar ]] || continue
  i=$((i + 1))
  d=$AARS/$(printf %03d $i)-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  # library classes: classes.jar + libs/*.jar -> target/classes (on compile and test class path)
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$CLASSES"; fi
  done
  # the old support library gives classes only: its resources clash with androidx
  [[ $aar == */com/android/support/* ]] && continue
  # aapt v1 does not know the <id name="x"/> shorthand newer AGP writes into values.xml
  find "$d/res" -path '*/values*' -name '*.xml' -exec \
    sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ] || { [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; }; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ] && [ -z "${seen[$pkg]:-}" ]; then seen[$pkg]=1; pkgs+=("$pkg"); fi
  fi
done

rm -f "$CLASSES/META-INF/MANIFEST.MF" "$CLASSES/module-info.class"

extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

cmd=("$AAPT" package -f -m --auto-add-overlay --no-crunch
     -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK"
     "${res_args[@]}" "${assets[@]}" -J "$GEN" -F "$APK" "${extra[@]}")
printf '%q ' "${cmd[@]}" > "$OUT/aapt-command.txt"; echo >> "$OUT/aapt-command.txt"
"${cmd[@]}"

# MyAc and MyReviewActivity read these selectors with openXmlResourceParser("assets/<name>"):
# put the aapt-compiled (binary XML) drawable also at assets/<name> inside the .ap_
tmp=$OUT/ap-extra; rm -rf "$tmp"; mkdir -p "$tmp/assets"
for name in st.xml bg_btn.xml; do
  if unzip -l "$APK" "res/drawable/$name" > /dev/null 2>&1; then
    unzip -p "$APK" "res/drawable/$name" > "$tmp/assets/$name"
    (cd "$tmp" && "$AAPT" add "$APK" "assets/$name" > /dev/null)
  fi
done
