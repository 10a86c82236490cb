#!/usr/bin/env bash
# Runs a command beside what the app needs on this machine, and stops them after it: Debian's mosquitto on
# 127.0.0.1:1883 with anonymous access (unless a broker listens there already) and the reverse-geocoder stand-in
# on 127.0.0.1:8090. pom.xml points the app at both (the settings mqttServer and geocoderUrl).
set -u
cd "$(dirname "$0")"
mkdir -p target
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
pids=()
if ! listening 1883; then
    mosquitto -v > target/mosquitto.log 2>&1 &
    pids+=($!)
fi
if ! listening 8090; then
    java stubs/geocoder/GeocoderServer.java stubs/geocoder/places.tsv 8090 > target/geocoder.log 2>&1 &
    pids+=($!)
fi
trap '[ ${#pids[@]} -eq 0 ] || kill "${pids[@]}" 2>/dev/null' EXIT
for _ in $(seq 150); do
    listening 1883 && listening 8090 && break
    sleep 0.2
done
"$@"
