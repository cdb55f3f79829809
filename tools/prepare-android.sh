#!/usr/bin/env bash
# Build step called by pom.xml: unpacks the support library AARs (classes into target/classes,
# test AARs into target/test-aar-classes), links the app's resources with the AARs' ones through
# Debian's aapt into target/resources.ap_ and keeps only the R.java files it writes.
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/gen" "$T/r-src"
mkdir -p "$T/aar-x" "$T/gen" "$T/r-src" "$T/classes" "$T/test-aar-classes"
res=() packages=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
    [ -f "$aar" ] || continue
    dir="$T/aar-x/$(basename "$(dirname "$aar")")-$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in */main/*) out="$T/classes" ;; *) out="$T/test-aar-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/gen" -F "$T/resources.ap_"
(cd "$T/gen" && find . -name R.java -exec cp --parents {} ../r-src \;)
