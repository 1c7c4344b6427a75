#!/bin/sh
# Builds native-lib (libnative-lib.so, loaded by System.loadLibrary("native-lib")) for the host JVM.
# Needs gcc and libopus-dev. Run from the project root; output goes to target/native/.
set -e
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    src/main/cpp/*.c -lopus -o target/native/libnative-lib.so
