#!/bin/sh
# Installs the app into /Applications and starts it. The app is self-signed, so the download is taken out of
# quarantine, which macOS would otherwise refuse to open. The download site fills in the three lines below.
set -e
app_name=""
mac_amd64_zip_url=""
mac_aarch64_zip_url=""

if [ "$(uname -m)" = "arm64" ]; then url="$mac_aarch64_zip_url"; else url="$mac_amd64_zip_url"; fi
if [ -z "$url" ]; then
    echo "$app_name is not available for $(uname -m) Macs." >&2
    exit 1
fi
tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT
echo "Downloading $app_name from $url"
curl -fL --progress-bar -o "$tmp/app.zip" "$url"
ditto -x -k "$tmp/app.zip" "$tmp/app"
rm -rf "/Applications/$app_name.app"
mv "$tmp/app/"*.app "/Applications/$app_name.app"
xattr -dr com.apple.quarantine "/Applications/$app_name.app" || true
open "/Applications/$app_name.app"
