#!/usr/bin/env bash
# Starts the app on the device stand-in (stubs/host/device) beside the stand-in servers: builds, then the device
# reads commands from standard input until its end. Options: --no-obb (start without the main OBB, as before
# Google Play delivered it), --relaunched (start on the data kept when the app's process last ended). A `relaunch`
# ends the app's process; it is started again here on the same data.
set -uo pipefail
cd "$(dirname "$0")/.."
bash build/install.sh < /dev/null || exit 1
mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test "-Ddevice.host=${DEVICE_HOST:-127.0.0.1}" < /dev/null >&2 || exit 1
jvm=($(cat target/device.jvm) -cp "target/test-classes:target/classes:$(cat target/classpath.txt)")
java "${jvm[@]}" device.Servers < /dev/null &
servers=$!
trap 'kill $servers 2>/dev/null' EXIT
sleep 1
args=("$@")
while :; do
  java "${jvm[@]}" -Drobolectric.logging=stdout device.Shell "${args[@]}"
  rc=$?
  [ $rc = 3 ] || exit $rc
  args=("$@" --relaunched)
done
