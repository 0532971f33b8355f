#!/bin/bash
# Unpacks the support library AARs that Maven copied to target/aar: their classes go into
# target/classes, their res dirs to aapt, which makes R and target/resources.ap_ from the app's
# manifest and res (Debian's aapt and framework-res.apk).
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=()
PKGS=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -x 'META-INF/*' -d $T/classes || [ $? = 11 ]
    done
    if [ -d "$dir/res" ]; then
        case $name in
            *design) RES=(-S "$dir/res" "${RES[@]}") ;;
            *appcompat-v7) APPCOMPAT=(-S "$dir/res") ;;
            *) RES+=(-S "$dir/res") ;;
        esac
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        PKGS+=("$pkg")
    fi
done
# The first -S wins: the app, then design, then appcompat, then the rest.
DESIGN=("${RES[@]:0:2}")
REST=("${RES[@]:2}")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    "${DESIGN[@]}" "${APPCOMPAT[@]}" "${REST[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.ap_
