#!/bin/sh
# Stand-in for: the cable between Windows' spooler and the shop's printer. A CUPS backend
# (installed by stubs/printers-setup.sh as /usr/lib/cups/backend/keikofile) that writes each job,
# byte for byte, to the file its device URI names: keikofile:/tmp/keikopos-printer/KASIR.
# The job goes to "<file>.part" first and is renamed when complete, so a reader never sees half a
# job. (CUPS's own file: device writes nothing for a raw queue, which runs no filter.)
if [ $# -eq 0 ]; then
    echo 'file keikofile "Unknown" "KeikoPOS: job ke file"'
    exit 0
fi
tujuan="${DEVICE_URI#keikofile:}"
[ -n "$tujuan" ] || { echo "ERROR: DEVICE_URI kosong" >&2; exit 1; }
if [ $# -ge 6 ] && [ -n "$6" ]; then
    cat "$6" > "$tujuan.part" || exit 1
else
    cat > "$tujuan.part" || exit 1
fi
chmod 0644 "$tujuan.part"
mv -f "$tujuan.part" "$tujuan"
exit 0
