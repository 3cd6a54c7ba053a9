#!/bin/bash
# Starts a private MariaDB for dbengine on 127.0.0.1:3307 (installing it from Debian's packages when missing),
# then creates the user tomcat (password dbengine) and loads src/main/resources/schema.sql.
# Data folder: $DB_DIR (default /tmp/dbengine-mariadb). Safe to run again: a running instance is reused.
set -e
export PATH="$PATH:/usr/sbin:/sbin"
DB_DIR=${DB_DIR:-/tmp/dbengine-mariadb}
SCHEMA="$(cd "$(dirname "$0")/.." && pwd)/src/main/resources/schema.sql"
SOCK="$DB_DIR/mysqld.sock"

if ! command -v mariadbd >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client
fi
if ! mariadb-admin --no-defaults --socket="$SOCK" ping >/dev/null 2>&1; then
	if [ ! -d "$DB_DIR/mysql" ]; then
		mkdir -p "$DB_DIR"
		mariadb-install-db --no-defaults --datadir="$DB_DIR" --user="$(id -un)" >"$DB_DIR/install.log" 2>&1
	fi
	nohup mariadbd --no-defaults --user="$(id -un)" --datadir="$DB_DIR" --port=3307 --bind-address=127.0.0.1 \
		--socket="$SOCK" --sql-mode=NO_ENGINE_SUBSTITUTION >"$DB_DIR/mariadbd.log" 2>&1 &
	for i in $(seq 60); do
		mariadb-admin --no-defaults --socket="$SOCK" ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb --no-defaults -uroot --socket="$SOCK" <<'SQL'
CREATE USER IF NOT EXISTS 'tomcat'@'127.0.0.1' IDENTIFIED BY 'dbengine';
CREATE USER IF NOT EXISTS 'tomcat'@'localhost' IDENTIFIED BY 'dbengine';
GRANT ALL ON *.* TO 'tomcat'@'127.0.0.1', 'tomcat'@'localhost';
SQL
mariadb --no-defaults -uroot --socket="$SOCK" <"$SCHEMA"
echo "MariaDB is up on 127.0.0.1:3307 (data in $DB_DIR)"
