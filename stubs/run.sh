#!/usr/bin/env bash
# 本地替身：前台启动 MongoDB(27017)、MinIO/S3(9000)、微信/短信/腾讯IM HTTP(9100)，每个服务就绪时打印一行。
set -e
cd "$(dirname "$0")"
exec mvn -q -f pom.xml compile exec:java "$@"
