#!/usr/bin/env bash
# android.sh extract DIR...                       unzip each DIR/x.aar into DIR/x/ and fix aapt2-only syntax
# android.sh aapt AARDIR MAINDIR BUILDDIR FWAPK   R.java (app + each AAR package) and resource apk BUILDDIR/resources.ap_
set -euo pipefail
cmd=$1; shift
case "$cmd" in
extract)
  for dir in "$@"; do
    for f in "$dir"/*.aar; do
      [ -e "$f" ] || continue
      d="${f%.aar}"; rm -rf "$d"; mkdir -p "$d"
      if command -v unzip >/dev/null; then unzip -q -o "$f" -d "$d"; else (cd "$d" && jar xf "$f"); fi
      [ -d "$d/res" ] || continue
      # Debian's aapt is aapt v1. It rejects: <id name="x"/> (-> <item type="id" .../>);
      # a format on a framework attr inside declare-styleable (<attr format="float" name="android:alpha"/>);
      # "@id/x" referring to an id declared later (-> "@+id/x").
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    done
  done ;;
aapt)
  AARS=$1; MAIN=$2; OUT=$3; FW=$4
  command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  RES=(-S "$MAIN/res")                   # first -S wins on duplicates: the app's own resources first
  PKGS=()
  for d in "$AARS"/*/; do
    d=${d%/}
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
    [ -f "$d/AndroidManifest.xml" ] || continue
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$p" ]; then PKGS+=("$p"); fi
  done
  EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
  rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
  aapt package -f -m --auto-add-overlay -M "$MAIN/AndroidManifest.xml" "${RES[@]}" -A "$MAIN/assets" -I "$FW" \
    --extra-packages "$EXTRA" -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_" ;;
*) echo "usage: android.sh extract DIR... | aapt AARDIR MAINDIR BUILDDIR FWAPK" >&2; exit 2 ;;
esac
