#!/usr/bin/env bash
# Stand-in game server host for trying the relay on one machine (run as root). Makes the network
# namespace relay-target, joined to this machine by a veth pair (198.51.100.1 here, 198.51.100.2 inside,
# the target.ip of relay.properties), and runs stubs/TargetServer.java in it on the given ports.
#   stubs/target-host.sh PORT|FIRST-LAST...   start it (in the foreground; Ctrl-C or `down` ends it)
#   stubs/target-host.sh down                 end the server, remove the namespace and its link
set -euo pipefail
NS=relay-target

if [ "${1:-}" = down ]; then
    pids=$(ip netns pids "$NS" 2>/dev/null || true)
    [ -z "$pids" ] || kill $pids
    ip netns delete "$NS" 2>/dev/null || true
    ip link delete relay-host 2>/dev/null || true
    exit 0
fi
[ $# -gt 0 ] || { echo "usage: $0 PORT|FIRST-LAST... | down" >&2; exit 2; }

ports=()
for arg in "$@"; do
    case "$arg" in
        *-*) ports+=($(seq "${arg%-*}" "${arg#*-}")) ;;
        *) ports+=("$arg") ;;
    esac
done

ip netns add "$NS"
ip link add relay-host type veth peer name relay-ns
ip link set relay-ns netns "$NS"
ip addr add 198.51.100.1/30 dev relay-host
ip link set relay-host up
ip netns exec "$NS" ip addr add 198.51.100.2/30 dev relay-ns
ip netns exec "$NS" ip link set relay-ns up
ip netns exec "$NS" ip link set lo up
exec ip netns exec "$NS" java "$(dirname "$0")/TargetServer.java" "${ports[@]}"
