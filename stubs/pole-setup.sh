#!/usr/bin/env bash
# Stand-in for: the customer pole display (2 x 20 characters) on a COM port. Debian's socat makes
# a pty pair: the program's COM-port setting (pole_display_com_port) names one end, /tmp/pole-com
# (jSerialComm opens a pty by its path), and what the display would show is read from the other
# end, /tmp/pole-read (e.g. `cat /tmp/pole-read | od -c`).
# Idempotent; run as root: installs socat when missing, starts the pair when it is not running.
# The tests start their own pair (src/test/kotlin/snr/keikopos/hardware/AntreanPrinter.kt).
set -euo pipefail
COM=${1:-/tmp/pole-com}
BACA=${2:-/tmp/pole-read}

if ! command -v socat >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq socat >/dev/null
fi
if [ -e "$COM" ] && [ -e "$BACA" ] && pgrep -f "link=$COM" >/dev/null; then
    exit 0
fi
nohup socat pty,raw,echo=0,link="$COM" pty,raw,echo=0,link="$BACA" >/dev/null 2>&1 &
for _ in $(seq 50); do [ -e "$COM" ] && [ -e "$BACA" ] && break; sleep 0.1; done
echo "pole display: tulis ke $COM, baca dari $BACA"
