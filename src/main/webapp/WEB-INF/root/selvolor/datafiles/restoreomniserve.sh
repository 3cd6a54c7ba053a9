#!/bin/sh
# restoreomniserve.sh <yyyy-MM-dd> onlydata, run by RestoreTask once it has downloaded that day's archives into
# <root>/selvolor/restore: loads the rows of the database dump of backupomniserve.sh back over the tables in place
# (only the data; the website and files archives stay packed) and prints each archive it loaded.
# The database and the connection come from the selvolor.conf beside it, as the program's do.
set -e
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
conf() { v=$(sed -n "s/^$1=//p" "$ROOT/selvolor/datafiles/selvolor.conf" | tail -n 1); echo "${v:-$2}"; }
NAME=$(conf server-name www.hostsite.example)
NAME=www.${NAME#*.}
URL=$(conf mysql-url localhost:3307)
for f in "$ROOT/selvolor/restore/"*"$NAME-db-$1.tar.gz"; do
	tar -xzOf "$f" | mariadb --no-defaults --protocol=tcp -h "${URL%:*}" -P "${URL#*:}" -u "$(conf mysql-user tomcat)" \
		-p"$(conf mysql-password PASSWORD_PLACEHOLDER)" "$(echo "$NAME" | tr . _ | tr A-Z a-z)"
	echo "$f"
done
