#!/usr/bin/env bash
# Starts a local SSH server (Debian's openssh-server) for runs and tests of the SSH scan: its own
# host key and configuration under $SSHD_DIR, listening on 127.0.0.1:$SSHD_PORT with password
# login, and a local test user $SSHD_USER / $SSHD_PASSWORD to scan with.
# Safe to run twice: a server that already answers is left alone.
set -euo pipefail
SSHD_PORT=${SSHD_PORT:-22}
SSHD_DIR=${SSHD_DIR:-/tmp/sd-sshd}
SSHD_USER=${SSHD_USER:-sdscan}
SSHD_PASSWORD=${SSHD_PASSWORD:-sdscan123}

if [ ! -x /usr/sbin/sshd ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq openssh-server >/dev/null
fi
if ! id "$SSHD_USER" >/dev/null 2>&1; then
  useradd -m -s /bin/bash "$SSHD_USER"
fi
echo "$SSHD_USER:$SSHD_PASSWORD" | chpasswd
if (exec 3<>"/dev/tcp/127.0.0.1/$SSHD_PORT") 2>/dev/null; then
  echo "SSH server is running on 127.0.0.1:$SSHD_PORT (user $SSHD_USER)"
  exit 0
fi

mkdir -p "$SSHD_DIR" /run/sshd
[ -f "$SSHD_DIR/host_key" ] || ssh-keygen -q -t ed25519 -N "" -f "$SSHD_DIR/host_key"
cat > "$SSHD_DIR/sshd_config" <<CONF
ListenAddress 127.0.0.1
Port $SSHD_PORT
HostKey $SSHD_DIR/host_key
PidFile $SSHD_DIR/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication yes
UsePAM yes
CONF
/usr/sbin/sshd -f "$SSHD_DIR/sshd_config"
for i in $(seq 1 30); do
  (exec 3<>"/dev/tcp/127.0.0.1/$SSHD_PORT") 2>/dev/null && break
  sleep 0.5
done
echo "SSH server is running on 127.0.0.1:$SSHD_PORT (user $SSHD_USER)"
