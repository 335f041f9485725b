# Stands in for the app's server (the /headline/interest-category API) and for YouTube's video-info
# lookup, neither of which can be had here. Python 3 standard library only.
#   python3 server.py --port 0 --media DIR   -> prints "PORT <n>" once listening on 127.0.0.1
import argparse
import json
import os
import re
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "interest-categories.json")) as f:
    CATEGORIES = json.load(f)
PICKS = {}  # (deviceID, language) -> [categoryId]
LOCK = threading.Lock()
MEDIA = "."


def png(rgb, size=16):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://127.0.0.1:%d" % self.server.server_port

    def send(self, status, body, ctype="application/json", headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def category(self, c):
        return dict(c, icon=self.base() + c["icon"])  # the data file holds paths on this server

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        m = re.fullmatch(r"/icons/(\d+)\.png", url.path)
        if url.path == "/headline/interest-category":
            with LOCK:
                picked = PICKS.get((q.get("deviceID"), q.get("language")), [])
            cats = [self.category(c) for c in CATEGORIES]
            self.send(200, {"interestCategoryList": cats,
                            "pickedInterestCategoryList": [c for c in cats if c["categoryId"] in picked]})
        elif m:
            n = int(m.group(1))
            self.send(200, png(((n * 97) % 256, (n * 57 + 80) % 256, (n * 151 + 160) % 256)), "image/png")
        elif url.path == "/youtube/video-info":
            vid = q.get("video_id", "")
            names = sorted(n for n in os.listdir(MEDIA) if vid and n.startswith(vid + "."))
            if names:
                self.send(200, {"url": self.base() + "/media/" + names[0]})
            else:
                self.send(404, {"message": "no video " + vid})
        elif url.path.startswith("/media/"):
            self.media(os.path.basename(unquote(url.path[len("/media/"):])))
        else:
            self.send(404, {"message": "unknown path " + url.path})

    def media(self, name):
        path = os.path.join(MEDIA, name)
        if not name or not os.path.isfile(path):
            return self.send(404, {"message": "no file " + name})
        with open(path, "rb") as f:
            data = f.read()
        m = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", "").strip())
        if not m or not data:
            return self.send(200, data, "application/octet-stream", [("Accept-Ranges", "bytes")])
        a = int(m.group(1))
        b = min(int(m.group(2)), len(data) - 1) if m.group(2) else len(data) - 1
        if a >= len(data) or a > b:
            return self.send(416, b"", "application/octet-stream", [("Content-Range", "bytes */%d" % len(data))])
        self.send(206, data[a:b + 1], "application/octet-stream",
                  [("Accept-Ranges", "bytes"), ("Content-Range", "bytes %d-%d/%d" % (a, b, len(data)))])

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if urlparse(self.path).path != "/headline/interest-category":
            return self.send(404, {"message": "unknown path " + self.path})
        req = json.loads(body or b"{}")
        with LOCK:
            PICKS[(req.get("deviceID"), req.get("language"))] = [int(i) for i in req.get("categoryIdList") or []]
        self.send(200, {})

    def log_message(self, fmt, *args):
        pass


def main():
    global MEDIA
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--media", default=".")
    args = ap.parse_args()
    MEDIA = args.media
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("PORT %d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
