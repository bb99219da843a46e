#!/usr/bin/env python3
# Stand-in for the VPN provider's account API (mobileLogin, mobileSignup, mobileSubscriptions,
# mobileServers, mobileServerConfig). Serves seed data from stubs/data on a loopback port;
# accounts added by sign-up live in memory only. Usage: api_server.py [--port N] [--data DIR]
import argparse, json, os, threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

FMT = "%Y-%m-%d %H:%M:%S"
CA = """-----BEGIN CERTIFICATE-----
TVlWUE4gU1RBTkQtSU4gQ0EgLSBOT1QgQSBSRUFMIENFUlRJRklDQVRFIC0gTVlW
UE4gU1RBTkQtSU4gQ0EgLSBOT1QgQSBSRUFMIENFUlRJRklDQVRFIC0gTVlWUE4g
U1RBTkQtSU4gQ0EgLSBOT1QgQSBSRUFMIENFUlRJRklDQVRFIA==
-----END CERTIFICATE-----"""


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def profile(a, ip):
    active = datetime.strptime(a["validto"], FMT) > datetime.now()
    p = {k: a[k] for k in ("username", "email", "subscription", "validto", "plancode")}
    p.update(status="active" if active else "inactive", ip_address=ip)
    return {"result": "ok", "profile": p}


def err(msg):
    return {"result": "error", "message": msg}


def login(f, ip):
    a = ACCOUNTS.get(f.get("username", ""))
    if not a or a["password"] != f.get("password", ""):
        return err("Wrong user name or password.")
    return profile(a, ip)


def signup(f, ip):
    u, pw, em = (f.get(k, "").strip() for k in ("username", "password", "email"))
    if not (u and pw and em):
        return err("User name, password and e-mail are required.")
    with LOCK:
        if u in ACCOUNTS:
            return err("User name is already taken.")
        trial = next(p for p in PLANS if p["code"] == "free")
        end = datetime.now() + timedelta(days=trial["days"])
        ACCOUNTS[u] = dict(username=u, password=pw, email=em, subscription=trial["name"],
                           plancode="free", validto=end.strftime(FMT))
        return profile(ACCOUNTS[u], ip)


def subscriptions(f, ip):
    keys = ("id", "code", "name", "price", "link")
    return {"result": "ok", "subscriptions": [{k: p[k] for k in keys} for p in PLANS]}


def servers(f, ip):
    return {"result": "ok", "servers": SERVERS}


def server_config(f, ip):
    s = next((s for s in SERVERS if str(s["id"]) == f.get("sid", "").strip()), None)
    if s is None:
        return err("Unknown server.")
    proto, port = ("udp", 1194) if f.get("port") == "1194" else ("tcp", 110)
    return "\n".join([
        "# MyVPN stand-in config for %s" % s["name"], "client", "dev tun",
        "proto " + proto, "remote %s %d" % (s["host"], port), "resolv-retry infinite",
        "nobind", "persist-key", "persist-tun", "auth-user-pass", "cipher AES-256-CBC",
        "verb 3", "<ca>", CA, "</ca>", ""])


ROUTES = {"mobileLogin": login, "mobileSignup": signup, "mobileSubscriptions": subscriptions,
          "mobileServers": servers, "mobileServerConfig": server_config}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        route = ROUTES.get(self.path.split("?")[0].rstrip("/").rsplit("/", 1)[-1])
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n).decode("utf-8", "replace") if n else ""
        if route is None:
            return self.answer(404, json.dumps(err("Not found.")), "application/json")
        f = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        out = route(f, self.client_address[0])
        if isinstance(out, str):
            return self.answer(200, out, "text/plain; charset=utf-8")
        self.answer(200, json.dumps(out), "application/json")

    do_POST = do_GET = handle_any


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    args = ap.parse_args()
    DATA, LOCK = args.data, threading.Lock()
    ACCOUNTS = {a["username"]: a for a in load("accounts.json")}
    PLANS, SERVERS = load("plans.json"), load("servers.json")
    ThreadingHTTPServer.allow_reuse_address = True
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d/" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
