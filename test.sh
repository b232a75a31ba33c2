#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric against the stand-in servers in stubs/.
# Installs what the build needs (Debian's aapt and framework-res, the servers' npm packages),
# starts the servers, runs `mvn -B test` with the given arguments, and stops the servers.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
mvn -B test "$@"
