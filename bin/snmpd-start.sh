#!/usr/bin/env bash
# Starts a local SNMP agent (Debian's snmpd) for runs and tests of the SNMP scan: its own
# configuration under $SNMPD_DIR, listening on udp:127.0.0.1:$SNMPD_PORT, read-only community
# $SNMPD_COMMUNITY for the whole tree.
# Safe to run twice: an agent that already answers is left alone.
set -euo pipefail
SNMPD_PORT=${SNMPD_PORT:-161}
SNMPD_DIR=${SNMPD_DIR:-/tmp/sd-snmpd}
SNMPD_COMMUNITY=${SNMPD_COMMUNITY:-public}

if [ ! -x /usr/sbin/snmpd ] || ! command -v snmpget >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq snmpd snmp >/dev/null
fi
if snmpget -v2c -c "$SNMPD_COMMUNITY" -t 1 -r 0 "127.0.0.1:$SNMPD_PORT" 1.3.6.1.2.1.1.2.0 >/dev/null 2>&1; then
  echo "SNMP agent is running on udp:127.0.0.1:$SNMPD_PORT (community $SNMPD_COMMUNITY)"
  exit 0
fi

mkdir -p "$SNMPD_DIR"
cat > "$SNMPD_DIR/snmpd.conf" <<CONF
agentAddress udp:127.0.0.1:$SNMPD_PORT
rocommunity $SNMPD_COMMUNITY 127.0.0.1
sysLocation SD test
sysContact root@localhost
CONF
/usr/sbin/snmpd -C -c "$SNMPD_DIR/snmpd.conf" -p "$SNMPD_DIR/snmpd.pid" -Lf "$SNMPD_DIR/snmpd.log"
for i in $(seq 1 30); do
  snmpget -v2c -c "$SNMPD_COMMUNITY" -t 1 -r 0 "127.0.0.1:$SNMPD_PORT" 1.3.6.1.2.1.1.2.0 >/dev/null 2>&1 && break
  sleep 0.5
done
echo "SNMP agent is running on udp:127.0.0.1:$SNMPD_PORT (community $SNMPD_COMMUNITY)"
