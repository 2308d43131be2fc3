#!/usr/bin/env bash
# Stand-in for: the shop's receipt printer, label printer and price-tag printer (Windows printers
# that javax.print reaches). Here they are CUPS queues (Debian's cups + cups-bsd, javax.print finds
# them through libcups and spools through /usr/bin/lpr) whose device is a file, so every job lands
# byte for byte in a file that a test can read.
#
#   queue     device                                    what it is
#   KASIR     keikofile:/tmp/keikopos-printer/KASIR     raw receipt printer (ESC/POS), cash drawer
#   LABEL     keikofile:/tmp/keikopos-printer/LABEL     label printer (TSPL / SBPL / ESC/POS raw, or
#                                                       PostScript through its driver, whose page
#                                                       sizes are the label sizes: label-printer.ppd)
#   TOLAK     keikofile:/tmp/keikopos-printer/TOLAK     raw queue that rejects jobs (cupsreject):
#                                                       a printer that refuses whatever is sent
#
# keikofile is the backend stubs/keikofile-backend.sh (CUPS's own file: device, even with
# FileDevice Yes, writes nothing for a raw queue: no filter runs). Each job REPLACES its queue's
# file, renamed into place when complete, so a test reads exactly one job: delete the file,
# print, wait until the file exists (src/test/kotlin/snr/keikopos/hardware/AntreanPrinter.kt).
#
# Idempotent; run as root (CI is root, no systemd): installs cups + cups-bsd when missing, starts
# cupsd when it is not running, (re)creates the queues. Usage: bash stubs/printers-setup.sh
set -euo pipefail

DIR=/tmp/keikopos-printer
RAW_QUEUES="KASIR"

if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null || ! command -v lpadmin >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq --no-install-recommends cups cups-bsd >/dev/null
fi

# Mode 0700: cupsd runs the backend as root, so it may write where the URI says.
install -m 0700 "$(dirname "$0")/keikofile-backend.sh" /usr/lib/cups/backend/keikofile

cups_jalan() { lpstat -r 2>/dev/null | grep -q 'is running'; }
if ! cups_jalan; then
    # A cupsd that is still shutting down is waited for, then a new one is started.
    for _ in $(seq 100); do pgrep -x cupsd >/dev/null || break; cups_jalan && break; sleep 0.1; done
    if ! cups_jalan; then
        mkdir -p /run/cups
        cupsd
    fi
    for _ in $(seq 100); do cups_jalan && break; sleep 0.1; done
fi
cups_jalan || { echo "cupsd tidak jalan" >&2; exit 1; }

mkdir -p "$DIR"
chmod 1777 "$DIR"

for q in $RAW_QUEUES; do
    # No -m: a queue without a PPD is a raw queue, bytes pass through untouched.
    lpadmin -p "$q" -v "keikofile:$DIR/$q" -E
done
# The label printer with its driver (CUPS warns that drivers are deprecated; they still work).
lpadmin -p LABEL -v "keikofile:$DIR/LABEL" -P "$(dirname "$0")/label-printer.ppd" -E
lpadmin -d KASIR

lpadmin -p TOLAK -v "keikofile:$DIR/TOLAK" -E
for q in $RAW_QUEUES LABEL TOLAK; do
    cupsenable "$q"
    cupsaccept "$q"
done
cupsreject -r "menolak job (stand-in)" TOLAK
lpstat -v
