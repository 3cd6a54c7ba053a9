#!/bin/sh
# backupomniserve.sh <domain name> <domain>, run by BackupTask: dumps the rows of the domain's database
# (www.hostsite.example -> www_hostsite_example) as REPLACE statements, the tables being schema.sql's, into
# <root>/selvolor/backup/<domain name>-db-<yyyy-MM-dd>.tar.gz and prints the archive's path as its first line.
# The connection is the program's: mysql-url, mysql-user and mysql-password of the selvolor.conf beside it.
set -e
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
conf() { v=$(sed -n "s/^$1=//p" "$ROOT/selvolor/datafiles/selvolor.conf" | tail -n 1); echo "${v:-$2}"; }
URL=$(conf mysql-url localhost:3307)
DB=$(echo "$1" | tr . _ | tr A-Z a-z)
OUT="$ROOT/selvolor/backup"
A="$OUT/$1-db-$(date +%F).tar.gz"
mkdir -p "$OUT"
mariadb-dump --no-defaults --protocol=tcp -h "${URL%:*}" -P "${URL#*:}" -u "$(conf mysql-user tomcat)" \
	-p"$(conf mysql-password PASSWORD_PLACEHOLDER)" --single-transaction --no-create-info --replace "$DB" >"$OUT/$DB.sql"
tar -czf "$A" -C "$OUT" "$DB.sql"
rm "$OUT/$DB.sql"
echo "$A"
