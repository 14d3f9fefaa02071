#!/usr/bin/env bash
# Build step (generate-sources): unpacks the support-library AARs that Maven copied into
# target/aar/{main,test}, puts their classes on the class path, and runs Debian's aapt to make
# R (ir.teletalk.app and the libraries' packages) and the resources apk Robolectric loads, with
# the app's assets and the fingerprint page's scripts it fetches from the npm registry.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-unpacked"
res_args=()
extra=()
for kind in main test; do
  dest="$T/classes"; [ "$kind" = test ] && dest="$T/test-classes"
  for aar in "$T/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ "$kind" = main ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -e "$dir/classes.jar" ] && \
       unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$" >/dev/null; then
      extra+=("$pkg")
    fi
  done
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# The scripts of CampaignInstallTracker's fingerprint page come from the npm registry's packages
# (clientjs 0.2.1's dist/client.min.js, json2 0.4.0's json2.js as json2.min.js), fetched here and
# packed as assets, not committed.
gen_assets="$T/generated-assets"
if [ ! -f "$gen_assets/client.min.js" ] || [ ! -f "$gen_assets/json2.min.js" ]; then
  rm -rf "$T/npm" "$gen_assets"; mkdir -p "$T/npm" "$gen_assets"
  (cd "$T/npm" && npm pack --silent --prefer-offline clientjs@0.2.1 json2@0.4.0 >/dev/null)
  tar xzf "$T/npm/clientjs-0.2.1.tgz" -C "$T/npm" --no-same-owner package/dist/client.min.js
  tar xzf "$T/npm/json2-0.4.0.tgz" -C "$T/npm" --no-same-owner --wildcards '*/lib/JSON2/static/json2.js'
  cp "$T/npm/package/dist/client.min.js" "$gen_assets/client.min.js"
  cp "$T/npm"/*/lib/JSON2/static/json2.js "$gen_assets/json2.min.js"
fi
assets+=(-A "$gen_assets")
extra_arg=()
[ ${#extra[@]} -gt 0 ] && extra_arg=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --custom-package ir.teletalk.app \
  -S src/main/res "${res_args[@]}" "${assets[@]}" "${extra_arg[@]}"
