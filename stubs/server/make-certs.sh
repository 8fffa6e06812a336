#!/bin/sh
# Makes the shop server stand-in's certificate (server.p12) and a trust store that holds only it
# (truststore.p12), which the app's tests trust. Usage: make-certs.sh DIR [KEYTOOL]
set -e
DIR=$1
KEYTOOL=${2:-keytool}
[ -f "$DIR/truststore.p12" ] && exit 0
mkdir -p "$DIR"
"$KEYTOOL" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
  -ext "SAN=dns:localhost,ip:127.0.0.1" -keystore "$DIR/server.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit
"$KEYTOOL" -exportcert -alias server -keystore "$DIR/server.p12" -storetype PKCS12 -storepass changeit \
  -rfc -file "$DIR/server.crt"
"$KEYTOOL" -importcert -noprompt -alias server -file "$DIR/server.crt" -keystore "$DIR/truststore.p12" \
  -storetype PKCS12 -storepass changeit
