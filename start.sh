#!/usr/bin/env bash
# Starts the app: the stand-in server (stubs/), then the LAUNCHER activity under Robolectric (the host), and
# prints what the screen shows. Arguments: a scripted walk, e.g.
#   bash start.sh tap:btnXtream type:etXtreamName=Home type:etXtreamUser=demo type:etXtreamPass=demo \
#     type:etXtreamUrl=http://127.0.0.1:8080 tap:btnXtreamLoginSubmit
set -u
cd "$(dirname "$0")"
rm -f stubs/out/ready
java stubs/IptvStandIn.java stubs/catalogue 8080 > /tmp/standin.out 2>&1 &
standin=$!
trap 'kill $standin 2>/dev/null' EXIT
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt > /tmp/start-build.log || { cat /tmp/start-build.log; exit 1; }
while [ ! -f stubs/out/ready ]; do sleep 0.5; done
java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$HOME/.m2/repository" \
  -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/out/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.belnoren.haqiptv.AppStart "$@" 2>/tmp/start.err
