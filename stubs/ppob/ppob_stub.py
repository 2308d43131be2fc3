#!/usr/bin/env python3
"""Stand-in untuk penyedia daftar harga PPOB (IAK), yang aslinya layanan luar yang tidak bisa didapat.

Melayani daftar harga yang disimpan di berkas data JSON (bawaan: pricelist.json di folder ini,
bentuk {"prepaid": [...], "postpaid": [...]}) dan memeriksa kredensial pemanggil.

Protokol (sama dengan klien snr.keikopos.shared.network.IAKClient):
  POST /prepaid/pricelist   body {"phone": "...", "api_key": "..."} -> 200 {"data": [produk prabayar]}
  POST /postpaid/pricelist  body sama                               -> 200 {"data": [produk pascabayar]}
  Kredensial salah -> 401 {"message": "..."}; jalur lain -> 404.
Berkas data dibaca ulang tiap permintaan, jadi isinya boleh diganti saat stand-in berjalan.

Jalankan:  python3 stubs/ppob/ppob_stub.py --port 8765 --phone 081234567890 --api-key kunci-uji
  (--port 0 memilih port bebas; baris pertama stdout menyebut port yang dipakai.)
"""
import argparse
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

JALUR = {"/prepaid/pricelist": "prepaid", "/postpaid/pricelist": "postpaid"}


def buat_handler(berkas_data, phone, api_key):
    class Handler(BaseHTTPRequestHandler):
        def jawab(self, status, isi):
            badan = json.dumps(isi).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(badan)))
            self.end_headers()
            self.wfile.write(badan)

        def do_POST(self):
            jenis = JALUR.get(self.path.rstrip("/"))
            panjang = int(self.headers.get("Content-Length") or 0)
            mentah = self.rfile.read(panjang) if panjang else b""
            if jenis is None:
                return self.jawab(404, {"message": "jalur tidak dikenal"})
            minta = json.loads(mentah or b"{}")
            if minta.get("phone") != phone or minta.get("api_key") != api_key:
                return self.jawab(401, {"message": "phone atau api_key salah"})
            with open(berkas_data, encoding="utf-8") as f:
                data = json.load(f)
            self.jawab(200, {"data": data.get(jenis, [])})

        def log_message(self, fmt, *args):
            sys.stderr.write("[ppob-stub] " + (fmt % args) + "\n")

    return Handler


def main():
    p = argparse.ArgumentParser(description="Stand-in penyedia daftar harga PPOB (IAK)")
    p.add_argument("--port", type=int, required=True)
    p.add_argument("--phone", required=True)
    p.add_argument("--api-key", required=True)
    p.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "pricelist.json"))
    a = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", a.port), buat_handler(a.data, a.phone, a.api_key))
    print("ppob-stub mendengar di 127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
