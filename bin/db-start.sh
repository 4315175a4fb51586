#!/usr/bin/env bash
# Starts the local PostgreSQL that the program and its tests use, and creates the application's
# role and databases (settings: src/main/resources/conf/database_params.properties). Safe to run twice.
set -euo pipefail
DB_USER=sdpadmin
DB_PASS=sdpadmin
DATABASES="servicedesk servicedesk_test"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq postgresql >/dev/null
fi
VERSION=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
if ! pg_lsclusters -h | awk '{print $1" "$2}' | grep -q "^$VERSION main$"; then
  pg_createcluster "$VERSION" main >/dev/null
fi
if ! pg_lsclusters -h | awk -v v="$VERSION" '$1==v && $2=="main" {print $4}' | grep -q online; then
  pg_ctlcluster "$VERSION" main start
fi
for i in $(seq 1 30); do
  su postgres -c "pg_isready -q" && break
  sleep 1
done

psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $*"; }
if [ -z "$(psql_admin "-c \"SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'\"")" ]; then
  psql_admin "-c \"CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASS'\""
fi
for db in $DATABASES; do
  if [ -z "$(psql_admin "-c \"SELECT 1 FROM pg_database WHERE datname='$db'\"")" ]; then
    psql_admin "-c \"CREATE DATABASE $db OWNER $DB_USER\""
  fi
done
echo "PostgreSQL $VERSION is running; databases: $DATABASES"
