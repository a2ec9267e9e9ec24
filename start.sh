#!/usr/bin/env bash
# Starts the app as Robolectric starts it: the launcher activity against the server given as $1
# (by default the stand-in server of stubs/, started here on 127.0.0.1:8080), then prints what
# the screen shows.
set -eu
cd "$(dirname "$0")"
server="${1:-}"
if [ -z "$server" ]; then
  python3 stubs/server.py 8080 &
  stub=$!
  trap 'kill $stub' EXIT
  server=http://127.0.0.1:8080/
fi
mvn -q -B test -Dtest=Start -Dpilot.server="$server"
