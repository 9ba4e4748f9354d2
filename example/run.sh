#!/usr/bin/env bash
# Starts the SDK's server stand-in (stubs/server) on the manifest's port, runs the example that
# plays the game's part, then stops the stand-in.
set -eu
cd "$(dirname "$0")/.."
java stubs/server/SdkServer.java 8765 stubs/server/ads &
server=$!
trap 'kill $server' EXIT
sleep 3
mvn -q -B test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
sleep 1
