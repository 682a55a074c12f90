#!/usr/bin/env bash
# 本地替身（CI 用）：后台启动 run.sh，日志写到 stubs/stubs.log，PID 写到 stubs/stubs.pid，
# 等 27017、9000、9100 都能连上（最多约 120 秒）后退出 0；超时退出 1。
# 结束：kill -- -"$(cat stubs/stubs.pid)"
cd "$(dirname "$0")"
setsid ./run.sh > stubs.log 2>&1 < /dev/null &
echo $! > stubs.pid
for _ in $(seq 1 120); do
    up=0
    for port in 27017 9000 9100; do
        (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && up=$((up + 1))
    done
    if [ "$up" -eq 3 ]; then
        echo "stubs ready (pid $(cat stubs.pid)): mongodb 127.0.0.1:27017, s3 127.0.0.1:9000, http 127.0.0.1:9100"
        exit 0
    fi
    if ! kill -0 "$(cat stubs.pid)" 2>/dev/null; then
        echo "stubs exited early, see stubs/stubs.log" >&2
        tail -20 stubs.log >&2
        exit 1
    fi
    sleep 1
done
echo "stubs not ready after 120 s, see stubs/stubs.log" >&2
exit 1
