#!/usr/bin/env bash
# Runs a command inside a new network namespace of its own: loopback, plus a veth pair that gives
# the app a private /24 (10.77.0.0/24) to scan, so nothing it sends can leave this machine.
set -euo pipefail
exec unshare -n bash -c 'ip link set lo up
ip link add v0 type veth peer name v1
ip addr add 10.77.0.1/24 dev v0
ip link set v0 up; ip link set v1 up
exec "$@"' in-netns "$@"
