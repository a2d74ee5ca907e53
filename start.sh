#!/usr/bin/env bash
# Starts the app: builds it, starts the stand-in server (stubs/java/stubserver) in the background on
# a free port, launches MainActivity under Robolectric as the launcher intent does, pointed at that
# server, prints what the screen shows and writes a PNG of the window (target/screen.png).
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
BUILD=${BUILD_DIR:-$ROOT/target}

echo "== build"
mvn -q -DskipTests -Dbuild.dir="$BUILD" test-compile

echo "== stand-in server"
LOG=$BUILD/stubserver.log
java -Djava.awt.headless=true -Dbaodai.www="$ROOT/stubs/www" \
    -cp "$BUILD/classes:$(cat "$BUILD/classpath.txt")" stubserver.StubServer 0 >"$LOG" 2>&1 &
SERVER_PID=$!
trap 'kill $SERVER_PID 2>/dev/null || true' EXIT
URL=
for _ in $(seq 1 100); do
    URL=$(sed -n 's/^stand-in server at //p' "$LOG" 2>/dev/null || true) # the log may not exist yet
    [ -n "$URL" ] && break
    kill -0 $SERVER_PID 2>/dev/null || { cat "$LOG"; exit 1; }
    sleep 0.1
done
[ -n "$URL" ] || { echo "the stand-in server did not start"; cat "$LOG"; exit 1; }
echo "$URL"

echo "== app"
# surefire hands these -D settings to the test JVM as system properties
STATUS=0
mvn -q -Dbuild.dir="$BUILD" test -Dtest=AppStartLauncher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dbaodai.start=true -Dbaodai.server="$URL" -Dbaodai.screen="$BUILD/screen.png" \
    -Dbaodai.upload.url="${URL}fileadmin/uploadFileAction_commonRun.action" -Dbaodai.idphoto.url="${URL}idphoto/make" || STATUS=$?
echo "== what the stand-in server was asked"
cat "$LOG"
exit $STATUS
