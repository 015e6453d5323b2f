#!/usr/bin/env bash
# Unpacks each AAR that Maven resolved (target/aars.txt) and runs Debian's aapt once over the
# app's resources and theirs: it writes R for the app and every library package, and
# target/resources.ap_ with the compiled resources, the manifest and the assets.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar"
res_args=(-S src/main/res)
packages=()
IFS=":" read -r -a aars < "$target/aars.txt" || true  # the file has no trailing newline
for aar in "${aars[@]}"; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # Robolectric's own test AARs go on the test class path only, with no resources
    case "$aar" in
        */androidx/test/*) (cd "$target/test-classes" && jar xf "$root/$dir/classes.jar"); continue ;;
    esac
    (cd "$target/classes" && jar xf "$root/$dir/classes.jar")
    rm -rf "$target/classes/META-INF"
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    -A src/main/assets \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
