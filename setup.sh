#!/usr/bin/env bash
# Sets up the local MariaDB that the JDBC helpers use (Debian, run as root); safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb -uroot <<'SQL'
ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('YOUR_PASSWORD');
CREATE DATABASE IF NOT EXISTS test;
SQL
mariadb -uroot test < src/main/resources/schema.sql
