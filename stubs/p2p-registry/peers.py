#!/usr/bin/env python3
# Stand-in for the peer registry of the p2p module (the peers.php that Peer and P2PUtils query):
# a small HTTP server on 127.0.0.1 that keeps the peers in memory.
# Start: python3 stubs/p2p-registry/peers.py [port]   (default port 8180), then point the program
# at it with the setting p2pRegistry=http://127.0.0.1:<port>/p2p/peers.php in ~/.asaf/conf.properties.
# GET /p2p/peers.php?action=...&peer_id=...:
#   online     records the peer's external_ip, local_ip and p2p_port and the address the request came from;
#              answers that address
#   supers     one "ip,port,id" line per online peer whose seen address is its external or local address
#   offline    marks the peer offline; answers "Bye."
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

FIELDS = ("external_ip", "local_ip", "p2p_port")
peers = {}
lock = threading.Lock()


class Registry(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/p2p/peers.php":
            self.send_error(404)
            return
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        action, peer_id = query.get("action"), query.get("peer_id", "")
        with lock:
            peer = peers.get(peer_id)
            if action == "online":
                peer = {f: query.get(f, "") for f in FIELDS}
                peer.update(seen_ip=self.client_address[0], status="online")
                peers[peer_id] = peer
                body = peer["seen_ip"]
            elif action == "supers":
                body = "\n".join("%s,%s,%s" % (p["seen_ip"], p["p2p_port"], i) for i, p in peers.items()
                                 if p["status"] == "online" and p["seen_ip"] in (p["external_ip"], p["local_ip"]))
            elif action == "offline":
                if peer:
                    peer["status"] = "offline"
                body = "Bye."
            else:
                self.send_error(400)
                return
        data = (body + "\n").encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        sys.stderr.write("registry: %s\n" % (format % args))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8180
    ThreadingHTTPServer(("127.0.0.1", port), Registry).serve_forever()
