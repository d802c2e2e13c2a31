#!/usr/bin/env bash
# Test and demo SMB server for the app's LAN screens: starts Debian's smbd (samba) with a config of
# its own in a temp folder, serving <share-folder> read-write as share "share" to one user, and a
# share "private" that this user may not open (the "access denied" case). jcifs 1.3.17 speaks only
# SMB1/NTLM, hence the NT1 and ntlm settings. Run as root inside the network namespace
# (scripts/in-netns.sh): it binds to lo and 10.77.0.1 only.
#   bash stubs/smb/start-smbd.sh <share-folder> [user] [password]   (user droid, password droid-pass)
#   bash stubs/smb/start-smbd.sh stop <state-dir>
# Its last line names the state dir: "smbd <pid> <state-dir>".
set -euo pipefail
if [ "${1:-}" = stop ]; then
  for f in "$2"/smbd.pid "$2"/samba-dcerpcd.pid; do [ -s "$f" ] && kill "$(cat "$f")" 2>/dev/null || true; done
  rm -rf "$2"
  exit 0
fi
share=$(cd "${1:?usage: start-smbd.sh <share-folder> [user] [password]}" && pwd)
user=${2:-droid}
pass=${3:-droid-pass}
d=$(mktemp -d /tmp/smbd.XXXXXX)
mkdir -p "$d/private" "$d/lock" "$d/state" "$d/cache" "$d/ncalrpc" "$d/private-share"
id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
cat > "$d/smb.conf" <<EOF
[global]
  server role = standalone server
  server min protocol = NT1
  ntlm auth = yes
  map to guest = never
  interfaces = lo 10.77.0.1
  bind interfaces only = yes
  disable netbios = yes
  smb ports = 445
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
  pid directory = $d
  lock directory = $d/lock
  state directory = $d/state
  cache directory = $d/cache
  private dir = $d/private
  ncalrpc dir = $d/ncalrpc
  log file = $d/log.%m
[share]
  path = $share
  read only = no
  force user = $(stat -c %U "$share")
[private]
  path = $d/private-share
  valid users = root
EOF
printf '%s\n%s\n' "$pass" "$pass" | smbpasswd -c "$d/smb.conf" -a -s "$user" >/dev/null
smbd -D -s "$d/smb.conf"
for i in $(seq 1 100); do
  if [ -s "$d/smbd.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then
    echo "stop it with: bash $0 stop $d"
    echo "smbd $(cat "$d/smbd.pid") $d"
    exit 0
  fi
  sleep 0.1
done
echo "smbd did not start; see $d/log.*" >&2
exit 1
