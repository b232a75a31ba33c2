#!/usr/bin/env bash
# Stops the stand-ins started by start.sh (the fleet server and azurite), by the pids in .run/.
cd "$(dirname "$0")"
for f in .run/*.pid; do
  [ -f "$f" ] || continue
  pid=$(cat "$f")
  kill "$pid" 2>/dev/null && for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
  rm -f "$f"
done
