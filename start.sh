#!/bin/sh
# Builds the suite if needed, starts the stand-in server from stubs/ and opens
# the suite's JAD in MicroEmulator's window; the server stops with the window.
set -e
cd "$(dirname "$0")"
if [ ! -f target/Bananas.jad ] || [ -n "$(find pom.xml src stubs -newer target/Bananas.jad -print -quit)" ]; then
    mvn -q -DskipTests package
fi
PHONE="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
PORT=$(sed -n 's/^port=//p' stubs/server.properties)
java -cp target/Bananas-stubs.jar stubserver.StubServer stubs &
SERVER=$!
trap 'kill $SERVER' EXIT
# Point the portal at the server; the score server's host goes through it as a proxy.
sed "s|^Gateway:.*|Gateway: http://localhost:$PORT/Gateway.ashx|" target/Bananas.jad > target/run.jad
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$PORT" \
    -cp target/Bananas-stubs.jar:"$PHONE" org.microemu.app.Main target/run.jad "$@"
