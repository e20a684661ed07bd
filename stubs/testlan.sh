#!/usr/bin/env bash
# Stand-in for a real LAN with printers on it: network namespaces of its own joined by a bridge,
# one for the program (lpdt-app) and two printers that each run stubs/StandInPrinter.java. The
# machine's own network namespace and interfaces are not touched. Runs as root (iproute2).
# Usage: stubs/testlan.sh COMMAND [ARG...]  runs COMMAND inside lpdt-app, then removes it all.
set -u
stubs=$(cd "$(dirname "$0")" && pwd)
hosts="lpdt-app lpdt-p1 lpdt-p2"
pids=""

cleanup() {
    [ -n "$pids" ] && kill $pids 2>/dev/null && wait $pids 2>/dev/null
    for ns in $hosts lpdt-lan; do
        ip netns del "$ns" 2>/dev/null
    done
}
trap cleanup EXIT
cleanup

ip netns add lpdt-lan || exit 1
ip -n lpdt-lan link add br0 type bridge
ip -n lpdt-lan link set br0 up
n=0
for ns in $hosts; do
    n=$((n + 1))
    ip netns add "$ns"
    ip -n lpdt-lan link add "v$n" type veth peer name eth0 netns "$ns"
    ip -n lpdt-lan link set "v$n" master br0 up
    ip -n "$ns" link set eth0 address "02:00:00:77:00:0$n"
    ip -n "$ns" addr add "192.168.77.$n/24" dev eth0
    ip -n "$ns" link set eth0 up || exit 1
done

for i in 1 2; do
    ip netns exec "lpdt-p$i" java "$stubs/StandInPrinter.java" "Stand-In Model $i" "STANDIN-000$i" >&2 &
    pids="$pids $!"
done
for ns in lpdt-p1 lpdt-p2; do
    tries=0
    until [ -n "$(ip netns exec "$ns" ss -Hlun 'sport = :22222')" ]; do
        tries=$((tries + 1))
        [ "$tries" -le 120 ] || { echo "testlan: stand-in printer in $ns did not start" >&2; exit 1; }
        sleep 0.5
    done
done

ip netns exec lpdt-app "$@"
