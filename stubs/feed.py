#!/usr/bin/env python3
"""Stand-in for the vendor's server app-feed.example: the update feed and the licence service that
Grade3Updater.FEED_BASE names. It is not the vendor's server; it serves tests and tries on this machine.

    python3 stubs/feed.py [APK VERSION_CODE VERSION]

Listens with https on 127.0.0.1:443 (FEED_PORT changes the port), with the certificate that
stubs/prepare.sh makes under target/feed. Under /grade3/android:
  /license?key=K           always refuses: this stand-in grants no licence.
  /latest                  the feed JSON, computed from APK on each request (its size and SHA-256, with
                           VERSION_CODE and VERSION as given); without an APK, available:false.
  /apk?versionCode=N       streams APK when N is VERSION_CODE.
"""
import hashlib
import http.server
import json
import os
import ssl
import sys
import urllib.parse

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
APK, CODE, VERSION = (sys.argv[1], int(sys.argv[2]), sys.argv[3]) if len(sys.argv) > 3 else (None, 0, "")


class Feed(http.server.BaseHTTPRequestHandler):
    def send(self, status, body, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        if url.path == "/grade3/android/license":
            answer = {"active": False, "message": "The licence service refused this key."}
        elif url.path == "/grade3/android/latest" and APK:
            with open(APK, "rb") as f:
                data = f.read()
            answer = {"available": True, "product": "grade3-android", "packageId": "ph.quavovel.grade3ecr",
                      "versionCode": CODE, "version": VERSION, "bytes": len(data),
                      "sha256": hashlib.sha256(data).hexdigest(), "notes": "Grade 3 E-Class Record " + VERSION}
        elif url.path == "/grade3/android/latest":
            answer = {"available": False, "reason": "No Grade 3 Android update is published yet."}
        elif url.path == "/grade3/android/apk" and APK and query.get("versionCode") == [str(CODE)]:
            with open(APK, "rb") as f:
                return self.send(200, f.read(), "application/vnd.android.package-archive")
        else:
            return self.send(404, b'{"error":"not found"}')
        self.send(200, json.dumps(answer).encode("utf-8"))


if __name__ == "__main__":
    server = http.server.ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("FEED_PORT", "443"))), Feed)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(ROOT, "target/feed/cert.pem"), os.path.join(ROOT, "target/feed/key.pem"))
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    print("app-feed.example stand-in on https://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
