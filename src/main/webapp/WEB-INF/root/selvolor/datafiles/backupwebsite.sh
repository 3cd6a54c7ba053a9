#!/bin/sh
# backupwebsite.sh <domain name> <domain>, run by BackupTask: packs the website folder
# <root>/html/<domain name>/public_html, but for its files/storage (backupfiles.sh packs that), into
# <root>/selvolor/backup/<domain name>-website-<yyyy-MM-dd>.tar.gz and prints the archive's path as its first line.
set -e
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
A="$ROOT/selvolor/backup/$1-website-$(date +%F).tar.gz"
mkdir -p "$ROOT/selvolor/backup"
tar -czf "$A" -C "$ROOT/html/$1" --exclude=public_html/files/storage public_html
echo "$A"
