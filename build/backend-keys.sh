#!/usr/bin/env bash
# The setting that points the app's backend host names at this machine, for the test JVM and the
# start command: a hosts file (jdk.net.hosts.file) and a trust store (javax.net.ssl.trustStore)
# holding the certificate of the backend stand-in (stubs/backend), whose key store this makes too.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/backend
HOSTS="www.app-server.example api.tuner-backend.example www.api.example"
mkdir -p $D
echo "127.0.0.1 $HOSTS" > $D/hosts
[ -f $D/trust.p12 ] && exit 0
rm -f $D/server.p12 $D/server.crt
san=$(printf 'dns:%s,' $HOSTS)
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
  -ext "SAN=${san%,}" -keystore $D/server.p12 -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias backend -keystore $D/server.p12 -storepass changeit -file $D/server.crt
keytool -importcert -alias backend -file $D/server.crt -keystore $D/trust.p12 -storetype PKCS12 \
  -storepass changeit -noprompt
