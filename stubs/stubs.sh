#!/usr/bin/env bash
# Stand-in for the taxi dispatch backend, started and stopped as one: the HTTP API + licence-server
# stand-in + control (stubs/backend, Java), Debian's prosody as the XMPP server (configured from
# stubs/prosody.cfg.lua.in) with the dispatch bot, and the UDP push-to-talk relay on a test host of its
# own (a network namespace joined by a veth pair), so that the app's socket on the same port number
# does not collide with it. Installs nothing.
#
#   stubs/stubs.sh start | stop | status
#
# Settings (environment, defaults in brackets):
#   STUB_BIND [127.0.0.1]  STUB_HTTP_PORT [18080]  STUB_PUBLIC_HOST [$STUB_BIND]
#   STUB_XMPP_ENABLED [1]  STUB_XMPP_HOST [localhost] (= XMPP domain)  STUB_XMPP_PORT [15222]
#   STUB_XMPP_BOT [dispatch]  STUB_XMPP_BOT_PASSWORD [dispatch-bot]
#   STUB_PTT_PORT [17000]  STUB_PTT_NETNS [auto: 1 when `ip netns` works]  STUB_PTT_NS [stubptt]
#   STUB_PTT_HOST_ADDR [10.213.77.1]  STUB_PTT_NS_ADDR [10.213.77.2] (the relay's test host, APK_PTT_URL)
#   STUB_ENCRYPT [0] (1: login answers type=encrypt, the session runs encrypted)
#   STUB_SECKILL_TYPE [seed: 2]  STUB_CACHE_IS_OPEN [seed: 0]  STUB_APK_VERCODE [seed: 219]
#   STUB_APK_FILE [first target/*.apk, if any]  STUB_PLAY_DELAY_MS [1500]
#   M2_REPO [~/.m2/repository]
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
OUT="$ROOT/target/stubs-backend"
M2_REPO="${M2_REPO:-$HOME/.m2/repository}"

export STUB_BIND="${STUB_BIND:-127.0.0.1}"
export STUB_HTTP_PORT="${STUB_HTTP_PORT:-18080}"
export STUB_PUBLIC_HOST="${STUB_PUBLIC_HOST:-$STUB_BIND}"
export STUB_XMPP_HOST="${STUB_XMPP_HOST:-localhost}"
export STUB_XMPP_PORT="${STUB_XMPP_PORT:-15222}"
export STUB_XMPP_BOT="${STUB_XMPP_BOT:-dispatch}"
export STUB_XMPP_BOT_PASSWORD="${STUB_XMPP_BOT_PASSWORD:-dispatch-bot}"
export STUB_PTT_PORT="${STUB_PTT_PORT:-17000}"
export STUB_SEED="${STUB_SEED:-$ROOT/stubs/backend/seed.json}"
export STUB_DATA_DIR="$OUT/data"
PTT_NS="${STUB_PTT_NS:-stubptt}"
PTT_HOST_ADDR="${STUB_PTT_HOST_ADDR:-10.213.77.1}"
PTT_NS_ADDR="${STUB_PTT_NS_ADDR:-10.213.77.2}"
XMPP_DOMAIN="$STUB_XMPP_HOST"

JARS=(
  "com.alibaba:fastjson:1.2.83:com/alibaba/fastjson/1.2.83/fastjson-1.2.83.jar"
  "org.igniterealtime.smack:smack:3.2.1:org/igniterealtime/smack/smack/3.2.1/smack-3.2.1.jar"
  "org.igniterealtime.smack:smackx:3.2.1:org/igniterealtime/smack/smackx/3.2.1/smackx-3.2.1.jar"
)

log() { echo "[stubs] $*"; }

classpath() {
  local cp="$OUT/classes" entry artifact path
  for entry in "${JARS[@]}"; do
    artifact="${entry%:*}"
    path="$M2_REPO/${entry##*:}"
    if [ ! -f "$path" ]; then
      log "fetching $artifact"
      (cd "${TMPDIR:-/tmp}" && mvn -q dependency:get -Dartifact="$artifact" -Dmaven.repo.local="$M2_REPO") >&2
    fi
    cp="$cp:$path"
  done
  echo "$cp"
}

port_open() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }

wait_port() {
  local host="$1" port="$2" tries="$3"
  while [ "$tries" -gt 0 ]; do
    port_open "$host" "$port" && return 0
    sleep 0.5
    tries=$((tries - 1))
  done
  return 1
}

stop_pid() {
  local file="$1" pid
  [ -f "$file" ] || return 0
  pid="$(cat "$file")"
  if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -9 "$pid" 2>/dev/null || true
  fi
  rm -f "$file"
}

netns_usable() {
  [ "$(id -u)" = 0 ] && command -v ip >/dev/null 2>&1 || return 1
  ip netns add "${PTT_NS}probe" 2>/dev/null || return 1
  ip netns del "${PTT_NS}probe" 2>/dev/null || true
}

netns_down() {
  if ip netns list 2>/dev/null | grep -qw "$PTT_NS"; then
    ip netns del "$PTT_NS" 2>/dev/null || true
  fi
  ip link del "${PTT_NS}0" 2>/dev/null || true
}

netns_up() {
  netns_down
  ip netns add "$PTT_NS"
  ip link add "${PTT_NS}0" type veth peer name "${PTT_NS}1"
  ip link set "${PTT_NS}1" netns "$PTT_NS"
  ip addr add "$PTT_HOST_ADDR/30" dev "${PTT_NS}0"
  ip link set "${PTT_NS}0" up
  ip netns exec "$PTT_NS" ip addr add "$PTT_NS_ADDR/30" dev "${PTT_NS}1"
  ip netns exec "$PTT_NS" ip link set "${PTT_NS}1" up
  ip netns exec "$PTT_NS" ip link set lo up
}

start_prosody() {
  local dir="$OUT/prosody" cfg id
  cfg="$dir/prosody.cfg.lua"
  rm -rf "$dir"
  mkdir -p "$dir/data/certs"
  sed -e "s#@DATA@#$dir/data#g" -e "s#@BIND@#$STUB_BIND#g" -e "s#@PORT@#$STUB_XMPP_PORT#g" \
      -e "s#@DOMAIN@#$XMPP_DOMAIN#g" -e "s#@MUC@#conference.$XMPP_DOMAIN#g" \
      "$ROOT/stubs/prosody.cfg.lua.in" > "$cfg"
  # Accounts: the bot, and one per seed driver with password = id (the app logs in with id/id).
  prosodyctl --config "$cfg" register "$STUB_XMPP_BOT" "$XMPP_DOMAIN" "$STUB_XMPP_BOT_PASSWORD" >/dev/null 2>&1
  for id in $(java -cp "$CP" BackendMain driver-ids); do
    prosodyctl --config "$cfg" register "$id" "$XMPP_DOMAIN" "$id" >/dev/null 2>&1
  done
  prosody --config "$cfg" -F > "$dir/prosody.out" 2>&1 &
  echo $! > "$OUT/prosody.pid"
  if ! wait_port "$STUB_BIND" "$STUB_XMPP_PORT" 20; then
    log "prosody did not start; see $dir/prosody.out"
    cat "$dir/prosody.out" >&2 || true
    exit 1
  fi
}

do_stop() {
  stop_pid "$OUT/backend.pid"
  stop_pid "$OUT/ptt-relay.pid"
  stop_pid "$OUT/prosody.pid"
  if [ -f "$OUT/netns" ]; then
    netns_down
    rm -f "$OUT/netns"
  fi
}

do_start() {
  do_stop
  mkdir -p "$OUT/classes"
  CP="$(classpath)"
  rm -rf "$OUT/classes"/*.class "$STUB_DATA_DIR"
  mkdir -p "$STUB_DATA_DIR"
  javac -nowarn -encoding UTF-8 -d "$OUT/classes" -cp "$CP" "$ROOT"/stubs/backend/*.java

  if [ -z "${STUB_APK_FILE:-}" ]; then
    STUB_APK_FILE="$(ls "$ROOT"/target/*.apk 2>/dev/null | head -n 1 || true)"
  fi
  export STUB_APK_FILE

  if [ "${STUB_XMPP_ENABLED:-1}" = 1 ] && command -v prosody >/dev/null 2>&1 && command -v prosodyctl >/dev/null 2>&1; then
    start_prosody
    export STUB_XMPP_ENABLED=1
  else
    log "prosody is not installed (or STUB_XMPP_ENABLED=0): no XMPP server, no dispatch bot"
    export STUB_XMPP_ENABLED=0
  fi

  local netns="${STUB_PTT_NETNS:-auto}"
  if [ "$netns" = auto ]; then
    if netns_usable; then netns=1; else netns=0; fi
  fi
  if [ "$netns" = 1 ]; then
    netns_up
    touch "$OUT/netns"
    STUB_PTT_BIND=0.0.0.0 ip netns exec "$PTT_NS" java -cp "$CP" BackendMain ptt-relay > "$OUT/ptt-relay.log" 2>&1 &
    echo $! > "$OUT/ptt-relay.pid"
    export STUB_PTT_HOST="$PTT_NS_ADDR" STUB_PTT_RELAY=0
  else
    log "no network namespace: the UDP relay runs on $STUB_BIND (an app on this host cannot share its port)"
    export STUB_PTT_HOST="${STUB_PTT_HOST:-$STUB_PUBLIC_HOST}" STUB_PTT_RELAY=1
  fi

  (cd "$ROOT" && exec java -cp "$CP" BackendMain) > "$OUT/backend.log" 2>&1 &
  echo $! > "$OUT/backend.pid"
  if ! wait_port "$STUB_BIND" "$STUB_HTTP_PORT" 60; then
    log "the backend did not answer on $STUB_BIND:$STUB_HTTP_PORT; see $OUT/backend.log"
    cat "$OUT/backend.log" >&2 || true
    do_stop
    exit 1
  fi
  if [ "$STUB_XMPP_ENABLED" = 1 ]; then
    for _ in $(seq 40); do
      grep -q "XMPP bot .* online" "$OUT/backend.log" && break
      sleep 0.5
    done
    grep -q "XMPP bot .* online" "$OUT/backend.log" || log "the dispatch bot is not online yet; see $OUT/backend.log"
  fi

  log "HTTP API        http://$STUB_PUBLIC_HOST:$STUB_HTTP_PORT/  (SP_choose_base_url)"
  log "licence server  http://$STUB_PUBLIC_HOST:$STUB_HTTP_PORT/licence/navsdk/auth  (always refuses)"
  log "control         http://$STUB_PUBLIC_HOST:$STUB_HTTP_PORT/control/newOrder"
  if [ "$STUB_XMPP_ENABLED" = 1 ]; then
    log "XMPP            $STUB_XMPP_HOST:$STUB_XMPP_PORT, bot $STUB_XMPP_BOT@$XMPP_DOMAIN"
  fi
  log "UDP PTT relay   $STUB_PTT_HOST:$STUB_PTT_PORT"
  log "logs            $OUT/*.log"
}

do_status() {
  local f
  for f in backend ptt-relay prosody; do
    if [ -f "$OUT/$f.pid" ] && kill -0 "$(cat "$OUT/$f.pid")" 2>/dev/null; then
      echo "$f: running (pid $(cat "$OUT/$f.pid"))"
    else
      echo "$f: stopped"
    fi
  done
}

case "${1:-}" in
  start) do_start ;;
  stop) do_stop; log "stopped" ;;
  status) do_status ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
