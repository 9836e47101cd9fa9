#!/usr/bin/env bash
# Starts the XMPP server for tests and runs: Debian's prosody on 127.0.0.1 (installed where it is
# missing), with TLS by a self-signed certificate for the domain localhost and mod_mam, and the
# accounts that stubs/api-data.properties names. Its files go to .xmpp/; .xmpp/truststore.p12
# (password changeit) makes a JVM trust the certificate. Running it again restarts the server.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v prosody >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody >/dev/null
fi
dir=$PWD/.xmpp
port=$(sed -n 's/^xmpp\.port=//p' stubs/api-data.properties)
mkdir -p "$dir/data"
if [ -f "$dir/prosody.pid" ] && kill "$(cat "$dir/prosody.pid")" 2>/dev/null; then sleep 1; fi
if [ ! -f "$dir/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
cat > "$dir/prosody.cfg.lua" <<END
run_as_root = true
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
log = { info = "$dir/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { $port }
s2s_ports = {}
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "carbons", "mam", "smacks", "posix" }
c2s_require_encryption = true
default_archive_policy = true
max_archive_query_results = 100
certificates = "$dir"
ssl = { certificate = "$dir/cert.pem", key = "$dir/key.pem" }
VirtualHost "localhost"
END
sed -n 's/^account\.\([^=]*\)=[^ ]* [^ ]* \(.*\)$/\1 \2/p' stubs/api-data.properties |
  while read -r name password; do
    prosodyctl --config "$dir/prosody.cfg.lua" register "$name" localhost "$password"
  done
prosody --config "$dir/prosody.cfg.lua" -D
echo "XMPP server: prosody on 127.0.0.1:$port, domain localhost"
