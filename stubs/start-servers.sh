#!/usr/bin/env bash
# Starts the servers that the app talks to on 127.0.0.1, each unless it already runs: Debian's
# mosquitto as the MQTT broker on port 11883 (mosquitto.conf) and the REST stand-in RestServer.java
# on port 18080. The pom points the app at both; their logs go to /tmp/trafficos-servers.
set -e
cd "$(dirname "$0")"
dir=/tmp/trafficos-servers
mkdir -p $dir
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
if ! up 11883; then
    mosquitto_passwd -c -b $dir/mosquitto.passwd demo '<MQTT_PASSWORD>'
    chmod 644 $dir/mosquitto.passwd
    nohup /usr/sbin/mosquitto -c mosquitto.conf > $dir/mosquitto.log 2>&1 &
fi
if ! up 18080; then
    nohup java RestServer.java 18080 > $dir/rest.log 2>&1 &
fi
for i in $(seq 100); do
    up 11883 && up 18080 && exit 0
    sleep 0.2
done
echo "The servers did not start; see $dir" >&2
exit 1
