#!/usr/bin/env bash
# The start: builds what is missing, then runs the stand-in game host with the mod in run/.
# Arguments go to the host: [--dedicated] [--player NAME] [--with-corpse]; console lines come from stdin.
# ./start.sh --paypal-standin PORT CLIENT_ID CLIENT_SECRET runs the PayPal stand-in instead.
set -euo pipefail
cd "$(dirname "$0")"
for jdk in /usr/lib/jvm/*-2[1-9]* /usr/lib/jvm/*-[3-9][0-9]*; do
    if [ -x "$jdk/bin/java" ]; then export JAVA_HOME="$jdk" PATH="$jdk/bin:$PATH"; break; fi
done
if [ ! -f mod/target/zenvaza_economy-1.0.0.jar ] || [ ! -f stubs/target/classpath.txt ]; then
    mvn -B -q -DskipTests package >&2
    mvn -B -q -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
main=standin.GameHost
if [ "${1:-}" = "--paypal-standin" ]; then main=standin.paypal.PayPalStandIn; shift; fi
mkdir -p run
cd run
exec java -cp "../mod/target/zenvaza_economy-1.0.0.jar:../stubs/target/classes:$(cat ../stubs/target/classpath.txt)" "$main" "$@"
