#!/usr/bin/env bash
# Starts, stops and restarts the gateway from this folder (the program's home, where the jar lies).
#   ./tordetro_gateway_setup.sh start|stop|restart|status
# start builds the jar when it is missing (or with BUILD=1) and makes the HTTPS keystore with the
# JDK's keytool when it is missing. GatewayRestartService runs "restart" for restart-gateway.
set -u
cd "$(dirname "$0")"
JAR=tordetro-gateway.jar
PID_FILE=gateway.pid
mkdir -p logs

start() {
    if [ ! -f "$JAR" ] || [ "${BUILD:-0}" = 1 ]; then
        mvn -q -B -DskipTests package && cp target/tordetro-gateway-*.jar "$JAR" || exit 1
    fi
    if [ ! -f keystore.p12 ]; then
        keytool -genkeypair -alias tordetro -keyalg RSA -keysize 2048 -validity 3650 \
            -dname "CN=localhost" -storetype PKCS12 -keystore keystore.p12 -storepass changeit >/dev/null
    fi
    nohup java ${JAVA_OPTS:-} -jar "$JAR" --spring.config.additional-location=optional:file:./configuration.properties \
        "$@" >> logs/console.out 2>&1 &
    echo $! > "$PID_FILE"
    echo "gateway started, pid $(cat "$PID_FILE")"
}

stop() {
    [ -f "$PID_FILE" ] || return 0
    pid=$(cat "$PID_FILE")
    kill "$pid" 2>/dev/null
    for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -9 "$pid" 2>/dev/null
    rm -f "$PID_FILE"
    echo "gateway stopped"
}

case "${1:-}" in
    start) shift; start "$@" ;;
    stop) stop ;;
    restart) shift; stop; start "$@" ;;
    status) [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null && echo running || echo stopped ;;
    *) echo "usage: $0 start|stop|restart|status"; exit 2 ;;
esac
