#!/bin/sh
# backupfiles.sh, run by BackupTask: packs the local file storage <root>/html/<domain name>/public_html/files/storage
# (the domain name is "www." and server-name past its first label, from the selvolor.conf beside it) into
# <root>/selvolor/backup/<domain name>-files-<yyyy-MM-dd>.tar.gz and prints the archive's path as its first line.
set -e
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
conf() { v=$(sed -n "s/^$1=//p" "$ROOT/selvolor/datafiles/selvolor.conf" | tail -n 1); echo "${v:-$2}"; }
NAME=$(conf server-name www.hostsite.example)
NAME=www.${NAME#*.}
A="$ROOT/selvolor/backup/$NAME-files-$(date +%F).tar.gz"
mkdir -p "$ROOT/selvolor/backup"
tar -czf "$A" -C "$ROOT/html/$NAME/public_html/files" storage
echo "$A"
