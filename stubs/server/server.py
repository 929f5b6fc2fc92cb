#!/usr/bin/env python3
"""Stand-in for the EV Play app's backend, for local runs and tests (python3 standard library only).

It serves every path of data/ApiService.kt on 127.0.0.1 and the download URLs it hands out, with
the app's JSON wire format, and keeps its state as JSON files in its data folder:
  accounts.json   accounts (salted password hash, devices)      tokens.json   issued tokens -> account
  settings.json   per-account preferences + their timestamp (vehicle, analytics, display; the sync store)
  reports.json    last-seen reports, update reports, password-reset requests
  logs/<deviceId>/*.log     uploaded diagnostic logs
  video_blacklist.json      the video blacklist (a short default list is written on first run)
  releases/app/<version>.apk [+ <version>.txt changelog]           app releases
  releases/os/<build>/payload.bin [+ payload_properties.txt, targeted_builds.txt (one build per
      line, or "all"), changelog.txt]  OS releases; without payload_properties.txt the properties
      are computed from payload.bin (FILE_HASH, FILE_SIZE, and METADATA_* for a CrAU payload).
The newest release is the one whose name has the highest numbers in natural order.

Usage: server.py [PORT] [DATA_DIR]; or EVPLAY_SERVER_PORT / EVPLAY_SERVER_DATA.
Defaults: 8765 and the data folder beside this file. The app's base URL is http://127.0.0.1:PORT/.
App-level failures answer HTTP 200 with success=false (the app shows body.message); a protected
path without a known Bearer token answers 401.
"""
import base64, hashlib, json, os, re, secrets, struct, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote, urlsplit

PORT = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("EVPLAY_SERVER_PORT", "8765"))
DATA = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.environ.get(
    "EVPLAY_SERVER_DATA", os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")))
LOCK = threading.Lock()
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
# Display settings: wire name (DisplaySettingsRequest/Data), preference key (PreferenceSyncManager), default
DISPLAY = [("autoBrightness", "auto_brightness", False), ("dayBrightness", "day_brightness", 80),
           ("nightBrightness", "night_brightness", 30), ("nightModeEnabled", "night_mode_enabled", False),
           ("nightModeStartHour", "night_mode_start_hour", 20), ("nightModeStartMinute", "night_mode_start_minute", 0),
           ("nightModeEndHour", "night_mode_end_hour", 6), ("nightModeEndMinute", "night_mode_end_minute", 0)]
USER_PREFS = [("vehicleYear", "vehicle_year"), ("vehicleModel", "vehicle_model"), ("vehicleGeneration", "vehicle_generation")]
DEFAULT_BLACKLIST = [
    ("com.google.android.youtube", "YouTube", ["youtube"]), ("com.netflix.mediaclient", "Netflix", ["netflix"]),
    ("com.amazon.avod.thirdpartyclient", "Prime Video", ["amazon.avod", "primevideo"]),
    ("com.disney.disneyplus", "Disney+", ["disney", "disneyplus"]), ("com.hulu.plus", "Hulu", ["hulu"]),
    ("tv.twitch.android.app", "Twitch", ["twitch"]), ("com.zhiliaoapp.musically", "TikTok", ["musically", "tiktok"]),
    ("org.videolan.vlc", "VLC", ["vlc", "videolan"]), ("com.mxtech.videoplayer.ad", "MX Player", ["mxplayer", "mxtech"]),
    ("com.plexapp.android", "Plex", ["plexapp"]), ("com.android.chrome", "Chrome", ["chrome"]),
    ("org.mozilla.firefox", "Firefox", ["firefox", "mozilla"])]


def now_ms(): return int(time.time() * 1000)
def stamp(t=None): return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t))
def natural(name): return [int(n) for n in re.findall(r"\d+", name)]
def safe(name): return re.sub(r"[^\w.-]", "_", str(name)) or "unknown"
def fail(message, status=200): return status, {"success": False, "message": message}
def pw_hash(salt, pw): return hashlib.pbkdf2_hmac("sha256", pw.encode(), salt.encode(), 100000).hex()


def load(name, default):
    try:
        with open(os.path.join(DATA, name)) as f:
            return json.load(f)
    except FileNotFoundError:
        return default


def save(name, obj):
    path = os.path.join(DATA, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path + ".tmp", "w") as f:
        json.dump(obj, f, indent=1)
    os.replace(path + ".tmp", path)


def file_digest(path, limit=None):
    h, left = hashlib.sha256(), limit
    with open(path, "rb") as f:
        while chunk := f.read(65536 if left is None else min(65536, left)):
            h.update(chunk)
            if left is not None:
                left -= len(chunk)
    return h


def find_account(accounts, email):
    return next((uid for uid, a in accounts.items() if a["email"].lower() == email.lower()), None)


def prefs_of(uid): return load("settings.json", {}).get(uid, {"timestamp": 0, "preferences": {}})


def set_prefs(uid, changes):
    """Changes made through the API are newer than any copy the devices hold: the timestamp moves on."""
    settings = load("settings.json", {})
    entry = settings.setdefault(uid, {"timestamp": 0, "preferences": {}})
    entry["preferences"].update(changes)
    entry["timestamp"] = now_ms()
    save("settings.json", settings)


def user_json(uid, account, device_id, token=None):
    prefs = prefs_of(uid)["preferences"]
    first, _, last = account["name"].partition(" ")
    user = {"email": account["email"], "name": account["name"], "firstName": first, "lastName": last,
            "deviceId": device_id or (account["devices"] or [""])[-1], "token": token, "authToken": token,
            "shareAnalytics": bool(prefs.get("share_analytics", False))}
    user.update({wire: str(prefs.get(key, "")) for wire, key in USER_PREFS})
    return user


def display_json(uid):
    prefs = prefs_of(uid)["preferences"]
    return {wire: type(default)(prefs.get(key, default)) for wire, key, default in DISPLAY}


def new_token(uid, device_id):
    token = secrets.token_hex(24)
    tokens = load("tokens.json", {})
    tokens[token] = {"account": uid, "deviceId": device_id, "issued": stamp()}
    save("tokens.json", tokens)
    return token


def report(kind, entry, key=None):
    reports = load("reports.json", {})
    if key is None:
        reports.setdefault(kind, []).append(entry)
    else:
        reports.setdefault(kind, {})[key] = entry
    save("reports.json", reports)


# ---------------- API paths: each gets (request body, account id or None, handler) ----------------
def register(b, uid, h):
    email, pw, name, device = str(b.get("email", "")).strip(), str(b.get("password", "")), str(b.get("name", "")).strip(), b.get("deviceId")
    if not EMAIL_RE.match(email):
        return fail("Please enter a valid email address")
    if not pw:
        return fail("Password is required")
    accounts = load("accounts.json", {})
    if device and any(device in a["devices"] for a in accounts.values()):
        return fail("This device is already registered to an account")
    if find_account(accounts, email):
        return fail("An account with this email already exists")
    uid, salt = secrets.token_hex(6), secrets.token_hex(8)
    accounts[uid] = {"email": email, "name": name, "salt": salt, "password": pw_hash(salt, pw),
                     "devices": [device] if device else [], "created": stamp(),
                     "androidOSBuild": b.get("androidOSBuild"), "appVersion": b.get("appVersion")}
    save("accounts.json", accounts)
    prefs = {"share_analytics": bool(b.get("shareAnalytics", False))}
    for field, key in [("selectedYear", "vehicle_year"), ("selectedVehicle", "vehicle_model"), ("selectedGeneration", "vehicle_generation")]:
        if b.get(field):
            prefs[key] = str(b[field])
    set_prefs(uid, prefs)
    return 200, {"success": True, "message": "Registration successful", "token": None, "user": user_json(uid, accounts[uid], device)}


def login(b, uid, h):
    email, pw, device = str(b.get("email", "")).strip(), str(b.get("password", "")), b.get("deviceId")
    if not email or not pw:
        return fail("Email and password are required")
    accounts = load("accounts.json", {})
    uid = find_account(accounts, email)
    if uid is None or pw_hash(accounts[uid]["salt"], pw) != accounts[uid]["password"]:
        return fail("Invalid email or password")
    if device and device not in accounts[uid]["devices"]:
        accounts[uid]["devices"].append(device)
        save("accounts.json", accounts)
    last_seen(b, uid, h)
    token = new_token(uid, device)
    return 200, {"success": True, "message": "Login successful", "token": token, "auth_token": token,
                 "user": user_json(uid, accounts[uid], device, token)}


def refresh(b, uid, h):
    old = load("tokens.json", {})[h.token]
    token = new_token(uid, old.get("deviceId"))
    return 200, {"success": True, "message": "Token refreshed", "token": token, "auth_token": token,
                 "user": user_json(uid, load("accounts.json", {})[uid], old.get("deviceId"), token)}


def last_seen(b, uid, h):
    report("last_seen", {"account": load("accounts.json", {})[uid]["email"], "androidOSBuild": b.get("androidOSBuild"),
                         "appVersion": b.get("appVersion"), "time": stamp()}, key=str(b.get("deviceId")))
    return 200, {"success": True, "message": "Last seen updated"}


def update_settings(b, uid, h):
    accounts = load("accounts.json", {})
    email = b.get("email")
    if email and email.lower() != accounts[uid]["email"].lower():
        if not EMAIL_RE.match(email):
            return fail("Please enter a valid email address")
        if find_account(accounts, email):
            return fail("An account with this email already exists")
        accounts[uid]["email"] = email
        save("accounts.json", accounts)
    changes = {key: str(b[wire]) for wire, key in USER_PREFS if b.get(wire) is not None}
    if b.get("shareAnalytics") is not None:
        changes["share_analytics"] = bool(b["shareAnalytics"])
    if changes:
        set_prefs(uid, changes)
    return 200, {"success": True, "message": "Settings updated", "token": None, "user": user_json(uid, accounts[uid], b.get("deviceId"))}


def get_display(b, uid, h):
    return 200, {"success": True, "message": "Display settings", "settings": display_json(uid)}


def update_display(b, uid, h):
    set_prefs(uid, {key: b[wire] for wire, key, _ in DISPLAY if b.get(wire) is not None})
    return 200, {"success": True, "message": "Display settings updated", "settings": display_json(uid)}


def sync(b, uid, h):
    ts, prefs = b.get("timestamp"), b.get("preferences")
    if not isinstance(ts, (int, float)) or not isinstance(prefs, dict):
        return fail("timestamp and preferences are required")
    ts, settings = int(ts), load("settings.json", {})
    entry = settings.get(uid)
    if entry is None or ts > entry["timestamp"]:   # the device's copy is newer: keep it
        entry = settings.setdefault(uid, {"timestamp": 0, "preferences": {}})
        entry["preferences"].update(prefs)
        entry["timestamp"] = ts
        save("settings.json", settings)
        return 200, {"success": True, "message": "Preferences uploaded", "sync_direction": "upload", "server_timestamp": ts}
    if ts < entry["timestamp"]:                    # the server's copy is newer: send it
        return 200, {"success": True, "message": "Server preferences are newer", "sync_direction": "download",
                     "server_timestamp": entry["timestamp"], "preferences": entry["preferences"]}
    return 200, {"success": True, "message": "Preferences already in sync", "sync_direction": "no_change", "server_timestamp": ts}


def request_reset(b, uid, h):
    email = str(b.get("email", "")).strip()
    if not EMAIL_RE.match(email):
        return fail("Please enter a valid email address")
    if find_account(load("accounts.json", {}), email) is None:
        return fail("No account found with that email address")
    report("password_resets", {"email": email, "reset_token": secrets.token_hex(16), "time": stamp()})
    return 200, {"success": True, "message": f"Password reset instructions have been sent to {email}"}


def send_logs(b, uid, h):
    token = load("tokens.json", {}).get(str(b.get("authToken")))
    if token is None:
        return fail("Invalid or missing auth token", 401)
    logs = str(b.get("logs", ""))
    folder = os.path.join(DATA, "logs", safe(b.get("deviceId")))
    os.makedirs(folder, exist_ok=True)
    path = os.path.join(folder, time.strftime("%Y%m%d-%H%M%S-") + secrets.token_hex(3) + ".log")
    with open(path, "w") as f:
        f.write(f"account: {load('accounts.json', {})[token['account']]['email']}\ndeviceId: {b.get('deviceId')}\n"
                f"appVersion: {b.get('appVersion')}\nosVersion: {b.get('osVersion')}\ntimestamp: {b.get('timestamp')}\n\n{logs}")
    return 200, {"success": True, "message": f"Logs received ({len(logs)} characters)"}


def video_blacklist(b, uid, h):
    entries = load("video_blacklist.json", None)
    if entries is None:
        entries = [{"id": i + 1, "app_package": p, "app_name": n, "keywords": k} for i, (p, n, k) in enumerate(DEFAULT_BLACKLIST)]
        save("video_blacklist.json", entries)
    return 200, {"success": True, "data": entries}


def releases(kind, wanted):
    folder = os.path.join(DATA, "releases", kind)
    names = [n for n in (os.listdir(folder) if os.path.isdir(folder) else []) if wanted(os.path.join(folder, n))]
    return folder, sorted(names, key=natural)


def read_text(path, default=""):
    return open(path).read().strip() if os.path.isfile(path) else default


def check_updates(b, uid, h):
    folder, apks = releases("app", lambda p: p.endswith(".apk") and os.path.isfile(p))
    current = str(b.get("current_version", ""))
    if not apks:
        return 200, {"success": True, "message": "No app releases", "update_available": False, "latest_version": current}
    apk = os.path.join(folder, apks[-1])
    version = apks[-1][:-4]
    return 200, {"success": True, "message": "Update check complete",
                 "update_available": natural(version) > natural(current), "latest_version": version,
                 "changelog": read_text(os.path.join(folder, version + ".txt")),
                 "download_url": h.base() + "releases/app/" + quote(apks[-1]), "file_hash": file_digest(apk).hexdigest(),
                 "file_size": os.path.getsize(apk), "release_date": time.strftime("%Y-%m-%d", time.localtime(os.path.getmtime(apk))),
                 "auto_update": False, "user_tier": None, "auth_token": None, "b2_auth_token": None, "command": None}


def check_os_updates(b, uid, h):
    folder, builds = releases("os", lambda p: os.path.isfile(os.path.join(p, "payload.bin")))
    current = str(b.get("current_os_build", ""))
    if not builds:
        return 200, {"success": True, "message": "No OS releases", "update_available": False, "latest_version": current}
    build = builds[-1]
    payload, url = os.path.join(folder, build, "payload.bin"), h.base() + "releases/os/" + quote(build) + "/"
    targeted = [line.strip() for line in read_text(os.path.join(folder, build, "targeted_builds.txt")).splitlines()
                if line.strip() and not line.startswith("#")]
    return 200, {"success": True, "message": "OS update check complete", "update_available": build != current,
                 "latest_version": build, "build_string": build, "changelog": read_text(os.path.join(folder, build, "changelog.txt")),
                 "download_url": url + "payload.bin", "properties_url": url + "payload_properties.txt",
                 "file_size": os.path.getsize(payload), "user_tier": None, "targeted_builds": targeted,
                 "release_date": time.strftime("%Y-%m-%d", time.localtime(os.path.getmtime(payload)))}


def update_complete(b, uid, h):
    report("update_complete", {"account": load("accounts.json", {})[uid]["email"], "device_id": b.get("device_id"),
                               "version": b.get("version"), "status": b.get("status"), "time": stamp()})
    return 200, {"success": True, "message": "Update status recorded"}


def payload_properties(payload):
    """update_engine's payload_properties.txt, computed from the payload itself."""
    b64 = lambda h: base64.b64encode(h.digest()).decode()
    lines = [f"FILE_HASH={b64(file_digest(payload))}", f"FILE_SIZE={os.path.getsize(payload)}"]
    with open(payload, "rb") as f:
        head = f.read(20)
    if len(head) == 20 and head[:4] == b"CrAU":   # header: magic, version, manifest size (+ signature size in v2)
        version, manifest_size = struct.unpack(">QQ", head[4:])
        size = (24 if version >= 2 else 20) + manifest_size
        lines += [f"METADATA_HASH={b64(file_digest(payload, size))}", f"METADATA_SIZE={size}"]
    return ("\n".join(lines) + "\n").encode()


ROUTES = {  # path: (handler, needs a Bearer token); public ones are AuthInterceptor's list
    "auth/login.php": (login, False), "auth/register.php": (register, False),
    "auth/request_reset.php": (request_reset, False), "user/send_logs.php": (send_logs, False),
    "auth/refresh.php": (refresh, True), "auth/verify.php": (last_seen, True),
    "auth/sync_preferences_simple.php": (sync, True), "auth/get_display_settings.php": (get_display, True),
    "auth/update_display_settings.php": (update_display, True), "auth/update_settings.php": (update_settings, True),
    "auth/check_updates.php": (check_updates, True), "auth/check_os_updates.php": (check_os_updates, True),
    "app_update_complete.php": (update_complete, True), "user/video-blacklist.php": (video_blacklist, True)}
GET_ROUTES = {"user/video-blacklist.php"}


class Handler(BaseHTTPRequestHandler):
    def base(self): return f"http://{self.headers.get('Host') or f'127.0.0.1:{PORT}'}/"

    def reply(self, status, body, content_type="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        route = unquote(urlsplit(self.path).path).lstrip("/")
        if route.startswith("releases/"):
            return self.download(route)
        self.api(route, "GET")

    def do_POST(self):
        self.api(unquote(urlsplit(self.path).path).lstrip("/"), "POST")

    def api(self, route, method):
        if route not in ROUTES or (method == "GET") != (route in GET_ROUTES):
            return self.reply(*fail(f"No such path: {method} /{route}", 404))
        handler, protected = ROUTES[route]
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            body = None
        if not isinstance(body, dict):
            return self.reply(*fail("Malformed JSON body", 400))
        with LOCK:
            auth = self.headers.get("Authorization", "")
            self.token = auth[7:].strip() if auth.startswith("Bearer ") else ""
            uid = load("tokens.json", {}).get(self.token, {}).get("account")
            if protected and uid is None:
                return self.reply(*fail("Unauthorized", 401))
            self.reply(*handler(body, uid, self))

    def download(self, route):
        path = os.path.join(DATA, route)
        payload = os.path.join(os.path.dirname(path), "payload.bin")
        if not os.path.isfile(path) and os.path.basename(path) == "payload_properties.txt" and os.path.isfile(payload):
            return self.reply(200, payload_properties(payload), "text/plain; charset=utf-8")
        if not os.path.isfile(path):
            return self.reply(*fail("Not found", 404))
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8" if path.endswith(".txt") else "application/octet-stream")
        self.send_header("Content-Length", str(os.path.getsize(path)))
        self.end_headers()
        with open(path, "rb") as f:
            while chunk := f.read(65536):
                self.wfile.write(chunk)


if __name__ == "__main__":
    os.makedirs(DATA, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print(f"EV Play backend stand-in on http://127.0.0.1:{PORT}/ with data in {DATA}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
