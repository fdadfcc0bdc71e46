#!/usr/bin/env bash
# Sets up the user store of webservices.DatabaseConnection, as root: installs MariaDB from Debian's
# packages when it is missing, starts it, loads the schema and gives root@localhost the password
# in lbs-db.properties, keeping root's socket login. Safe to run again.
set -eu
cd "$(dirname "$0")/.."
if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb -uroot -e 'select 1' >/dev/null 2>&1; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
	for i in $(seq 60); do
		mariadb -uroot -e 'select 1' >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb -uroot < src/main/resources/lbs-schema.sql
password=$(sed -n 's/^password=//p' lbs-db.properties)
mariadb -uroot -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('$password')"
