#!/usr/bin/env bash
# Installs what the build needs and a new machine may lack: Debian's aapt and framework resources, Maven.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v mvn >/dev/null || ! command -v unzip >/dev/null; then
  SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
  $SUDO apt-get update -qq
  $SUDO apt-get install -y -qq aapt android-framework-res maven unzip >/dev/null
fi
