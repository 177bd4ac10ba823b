#!/usr/bin/env python3
"""Stand-in for the game's download server (AppUtils.buildRemoteUrl,
http://assets.example/storage/trial/<name>), which can't be had here.

Usage: python3 stubs/server.py DIR PORT

Serves the files of DIR by name on 127.0.0.1:PORT. A GET answers 200 with the
file's bytes, or 404 when DIR holds no such file. The name is the URL path after
the last '/', taken as requested (the app lower-cases it in buildRemoteUrl, and
stubs/make_data.py writes lower-case names). PORT 0 picks a free port. One line,
"serving DIR on 127.0.0.1:PORT", is printed and flushed once the socket listens;
nothing else is printed.
"""

import os
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    root = "."

    def _file(self):
        path = urllib.parse.urlsplit(self.path).path
        name = urllib.parse.unquote(path.rsplit("/", 1)[-1])
        if name in ("", ".", "..") or "/" in name or "\\" in name:
            return None
        full = os.path.join(self.root, name)
        return full if os.path.isfile(full) else None

    def _answer(self, with_body):
        full = self._file()
        if full is None:
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        with open(full, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if with_body:
            self.wfile.write(data)

    def do_GET(self):
        self._answer(True)

    def do_HEAD(self):
        self._answer(False)

    def log_message(self, format, *args):
        pass


def main(argv):
    if len(argv) != 3:
        sys.stderr.write("usage: server.py DIR PORT\n")
        return 2
    root, port = argv[1], int(argv[2])
    Handler.root = os.path.abspath(root)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("serving %s on 127.0.0.1:%d" % (root, server.server_address[1]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
