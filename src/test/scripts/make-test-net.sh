#!/bin/bash
# Creates, once, in $1: server.p12 (self-signed certificate with a SAN for every host name the
# code calls), truststore.p12 (that certificate, trusted) and hosts (jdk.net.hosts.file format),
# so that the code's own URLs reach the stand-in server on this machine.
set -euo pipefail
OUT="$1"
KEYTOOL="${2:-keytool}"
HOSTS="api.ridebackend.example api.rides.example api.taxiapp.example api.rideservice.example
 api.cabservice.example api.taxibooking.example api.booking-service.example api.taxiservice.example
 api.taxi-service.example api.ride-service.example api.taxidirectory.example api.ridebooking.example
 api.taxi-app.example api.example www.taxiapp.example maps.googleapis.com graph.facebook.com
 cloud.tfl.gov.uk www.tfl.gov.uk tfl.gov.uk"
mkdir -p "$OUT"
if [ ! -f "$OUT/truststore.p12" ]; then
  rm -f "$OUT/server.p12" "$OUT/server.crt"
  SAN="dns:localhost,ip:127.0.0.1"
  for h in $HOSTS; do SAN="$SAN,dns:$h"; done
  "$KEYTOOL" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.rides.example" -ext "SAN=$SAN" \
    -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  "$KEYTOOL" -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storepass changeit \
    -file "$OUT/server.crt"
  "$KEYTOOL" -importcert -noprompt -alias server -file "$OUT/server.crt" \
    -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit
fi
{
  echo "127.0.0.1 localhost $(hostname)"
  for h in $HOSTS; do echo "127.0.0.1 $h"; done
} > "$OUT/hosts"
