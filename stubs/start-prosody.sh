#!/bin/bash
# Starts Debian's prosody as the push (XMPP) server for the app and the shop server stand-in:
# loopback only, no TLS, legacy (XEP-0078) auth on, in-band registration on, run as root.
# Usage: bash start-prosody.sh [PORT] [DIR]   (PORT default 5222, DIR default a new temp folder)
# Prints DIR; stop it with: kill $(cat DIR/prosody.pid)
set -e
PORT=${1:-5222}
DIR=${2:-$(mktemp -d)}
mkdir -p "$DIR/data" "$DIR/certs"
cat > "$DIR/prosody.cfg.lua" <<CFG
run_as_root = true
pidfile = "$DIR/prosody.pid"
data_path = "$DIR/data"
certificates = "$DIR/certs"
plugin_paths = {}
interfaces = { "127.0.0.1" }
c2s_ports = { $PORT }
c2s_direct_tls_ports = {}
legacy_ssl_ports = {}
s2s_ports = {}
http_ports = {}
https_ports = {}
modules_enabled = { "roster"; "saslauth"; "legacyauth"; "register"; "disco"; "ping"; "lastactivity"; "offline"; "posix"; }
modules_disabled = { "s2s"; "s2s_auth_certs"; "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
storage = "internal"
log = { { levels = { min = "info" }, to = "file", filename = "$DIR/prosody.log" } }
VirtualHost "127.0.0.1"
VirtualHost "localhost"
CFG
prosody --config "$DIR/prosody.cfg.lua" -D >/dev/null 2>&1 || true
# wait until the port accepts (at most about 10 s)
i=0
while [ $i -lt 100 ]; do
	if [ -s "$DIR/prosody.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; then break; fi
	sleep 0.1
	i=$((i+1))
done
echo "$DIR"
