#!/usr/bin/env bash
# Starts the stand-ins on loopback: the fleet server (server/index.js, PORT, default 3000) and
# Azure blob storage (azurite, BLOB_PORT, default 10000). Installs the npm packages when missing,
# waits until both answer, and writes their pids to .run/ (stop.sh stops them).
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-3000}" BLOB_PORT="${BLOB_PORT:-10000}"
[ -d node_modules ] || npm ci --no-audit --no-fund
bash stop.sh
mkdir -p .run
PORT="$PORT" node server/index.js > .run/server.log 2>&1 &
echo $! > .run/server.pid
node node_modules/azurite/dist/src/blob/main.js --blobHost 127.0.0.1 --blobPort "$BLOB_PORT" \
  --inMemoryPersistence --disableTelemetry --loose --skipApiVersionCheck > .run/azurite.log 2>&1 &
echo $! > .run/azurite.pid
answers() { node -e "require('http').get('$1', () => process.exit(0)).on('error', () => process.exit(1))"; }
for _ in $(seq 1 60); do
  if answers "http://127.0.0.1:$PORT/api/app/offices" && answers "http://127.0.0.1:$BLOB_PORT/devstoreaccount1?comp=list"; then
    echo "fleet server on http://127.0.0.1:$PORT, blob storage on http://127.0.0.1:$BLOB_PORT/devstoreaccount1"
    exit 0
  fi
  sleep 0.5
done
echo "stand-ins did not answer; see stubs/.run/*.log" >&2
exit 1
