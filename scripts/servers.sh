#!/bin/bash
# Starts the local servers that stand for outside hosts, each fetched with Maven into its folder when missing,
# and reuses one that is already running:
#  - S3: s3proxy 2.6.0 (filesystem store in $S3_DIR/data, default /tmp/dbengine-s3) on 127.0.0.1:9090, keys
#    local-identity / local-credential (s3-accesskey / s3-secretkey in selvolor.conf);
#  - SMTP: GreenMail standalone 2.1.8 ($MAIL_DIR, default /tmp/dbengine-greenmail) on 127.0.0.1:3025, the web.xml
#    "email-server"; any user and password are taken; received mail at http://127.0.0.1:8089/api/user (off 8080).
set -e
S3_DIR=${S3_DIR:-/tmp/dbengine-s3}
MAIL_DIR=${MAIL_DIR:-/tmp/dbengine-greenmail}

up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }

# start DIR PORT ARTIFACT JAR JAVA-ARGUMENTS... (the jar is fetched into DIR, and run from there)
start() {
	local sDir=$1 nPort=$2 sArtifact=$3 sJar=$4
	shift 4
	mkdir -p "$sDir"
	[ -f "$sDir/$sJar" ] || (cd "$sDir" && mvn -B -q dependency:copy -Dartifact="$sArtifact" -DoutputDirectory=.)
	if ! up "$nPort"; then
		(cd "$sDir"; nohup java "$@" >server.log 2>&1 & echo $! >server.pid)
		for i in $(seq 60); do
			up "$nPort" && break
			sleep 1
		done
	fi
	up "$nPort" || { tail -20 "$sDir/server.log"; exit 1; }
	echo "up on 127.0.0.1:$nPort (folder $sDir)"
}

mkdir -p "$S3_DIR/data"
cat >"$S3_DIR/s3proxy.conf" <<EOT
s3proxy.endpoint=http://127.0.0.1:9090
s3proxy.authorization=aws-v2
s3proxy.identity=local-identity
s3proxy.credential=local-credential
jclouds.provider=filesystem
jclouds.filesystem.basedir=$S3_DIR/data
EOT
start "$S3_DIR" 9090 org.gaul:s3proxy:2.6.0:jar:jar-with-dependencies s3proxy-2.6.0-jar-with-dependencies.jar \
	-jar s3proxy-2.6.0-jar-with-dependencies.jar --properties s3proxy.conf
start "$MAIL_DIR" 3025 com.icegreen:greenmail-standalone:2.1.8 greenmail-standalone-2.1.8.jar \
	-Dgreenmail.setup.test.smtp -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled \
	-Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8089 -jar greenmail-standalone-2.1.8.jar
