#!/usr/bin/env python3
"""Stand-in for the launcher's REST backend (and, via rclone, its WebDAV NAS), for tests and local runs.

  backend.py --port P --nas-port N --work DIR   serve (copies data/ + nas/ into DIR, builds APKs, prints READY)
  backend.py approve USER --port P              approve a member on a running server
  backend.py apk OUT PACKAGE VERSIONCODE NAME   build one tiny real APK with aapt
Standard library only."""
import argparse, ctypes, datetime, email.parser, email.policy, json, mimetypes, os, re, secrets
import shutil, signal, socket, subprocess, sys, tempfile, threading, time, urllib.parse, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
FW = '/usr/share/android-framework-res/framework-res.apk'
NAS_USER, NAS_PASS, MiB = 'nas', 'naspass123', 1 << 20
LOCK, TOKENS = threading.Lock(), {}


class Err(Exception):
    def __init__(self, status, code): self.status, self.code = status, code


def apk(out, pkg, vc, name):
    with tempfile.TemporaryDirectory() as t:
        m = os.path.join(t, 'AndroidManifest.xml')
        with open(m, 'w') as f:
            f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" '
                    'android:versionCode="%s" android:versionName="%s"><application android:label="x"/></manifest>' % (pkg, vc, name))
        os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True)
        subprocess.run(['aapt', 'package', '-f', '-M', m, '-I', FW, '-F', out], check=True, stdout=subprocess.DEVNULL)


def stat(p):
    """(size, mtime ms, etag) exactly as the app parses them from rclone's PROPFIND:
    Last-Modified has whole seconds; rclone's getetag is hex(mtime ns) + hex(size)."""
    s = os.stat(p)
    return s.st_size, s.st_mtime_ns // 10**9 * 1000, '%x%x' % (s.st_mtime_ns, s.st_size)


class H(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    W = BASE = NAS = None

    def log_message(self, *a): pass

    def load(self, name):
        with open(os.path.join(self.W, name), encoding='utf-8') as f: return json.load(f)

    def send(self, status, obj=None, headers=(), body=None):
        if body is None: body = json.dumps(obj, ensure_ascii=False).replace('{base}', self.BASE).encode()
        self.send_response(status)
        for k, v in headers: self.send_header(k, v)
        if obj is not None: self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD': self.wfile.write(body)

    def read_body(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', ''):
            out = b''
            while True:
                n = int(self.rfile.readline().split(b';')[0], 16)
                out += self.rfile.read(n); self.rfile.readline()
                if not n: return out
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def do_GET(self): self.handle_any(b'')
    do_HEAD = do_GET
    def do_POST(self): self.handle_any(self.read_body())

    def handle_any(self, raw):
        u = urllib.parse.urlsplit(self.path)
        p, q = urllib.parse.unquote(u.path), dict(urllib.parse.parse_qsl(u.query))
        try:
            self.route(self.command if self.command != 'HEAD' else 'GET', p, q, raw)
        except Err as e:
            self.send(e.status, {'error': e.code})
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:
            sys.stderr.write('stub backend: %s %s: %r\n' % (self.command, p, e))
            self.send(500, {'error': 'server'})

    # ---- members ----
    def members(self): return self.load('members.json')

    def save_members(self, m):
        with open(os.path.join(self.W, 'members.json'), 'w', encoding='utf-8') as f: json.dump(m, f, ensure_ascii=False, indent=1)

    @staticmethod
    def pub(u, m): return {'username': u, 'name': m['name'], 'status': m['status'], 'avatar': m.get('avatar')}

    def issue(self, u, m):
        t = secrets.token_hex(16)
        TOKENS[t] = u
        return {'token': t, 'member': self.pub(u, m)}

    def auth(self, allow_pending):
        t = self.headers.get('Authorization', '')
        u = TOKENS.get(t[7:]) if t.startswith('Bearer ') else None
        m = self.members().get(u) if u else None
        if not m: raise Err(401, 'unauthorized')
        if m['status'] != 'approved' and not allow_pending: raise Err(403, 'pending')
        return u, m

    def json_in(self, raw):
        try: return json.loads(raw or b'{}')
        except ValueError: raise Err(400, 'bad_json')

    # ---- routing ----
    def route(self, meth, p, q, raw):
        W = self.W
        if meth == 'POST' and p == '/api/signup':
            j = self.json_in(raw)
            u, n, pw = str(j.get('username') or ''), str(j.get('name') or '').strip(), str(j.get('password') or '')
            if not re.fullmatch(r'[a-z0-9._-]{2,31}', u): raise Err(400, 'username')
            if not n: raise Err(400, 'name')
            if len(pw) < 8: raise Err(400, 'short')
            with LOCK:
                ms = self.members()
                if u in ms: raise Err(409, 'taken')
                ms[u] = {'name': n, 'password': pw, 'status': 'pending', 'avatar': None}
                self.save_members(ms)
            return self.send(200, self.issue(u, ms[u]))
        if meth == 'POST' and p == '/api/login':
            j = self.json_in(raw)
            m = self.members().get(str(j.get('username') or ''))
            if not m or m['password'] != j.get('password'): raise Err(401, 'invalid')
            return self.send(200, self.issue(j['username'], m))
        if meth == 'POST' and p == '/admin/approve':
            u = self.json_in(raw).get('username')
            with LOCK:
                ms = self.members()
                if u not in ms: raise Err(404, 'not_found')
                ms[u]['status'] = 'approved'
                self.save_members(ms)
            return self.send(200, {'ok': True})
        if meth == 'GET' and p == '/admin/reports':
            return self.send(200, [self.load('reports/%s/report.json' % n) for n in self.report_ids()])
        m = re.fullmatch(r'/portal/auth/([a-z0-9_-]+)', p)
        if meth == 'GET' and m:
            prov = m[1]
            if q.get('error'):
                loc = 'portinglauncher://auth?' + urllib.parse.urlencode({'error': q['error'], 'provider': prov})
            else:
                u = 'social_' + prov
                with LOCK:
                    ms = self.members()
                    if u not in ms:
                        ms[u] = {'name': prov.title() + ' 사용자', 'password': secrets.token_hex(8), 'status': 'approved', 'avatar': None}
                        self.save_members(ms)
                loc = 'portinglauncher://auth?' + urllib.parse.urlencode({'token': self.issue(u, ms[u])['token'], 'provider': prov})
            return self.send(302, headers=[('Location', loc)], body=b'')
        if not (p.startswith('/api/') or p.startswith('/files/')): raise Err(404, 'not_found')
        u, mem = self.auth(p in ('/api/me', '/api/logout'))
        if p == '/api/me': return self.send(200, {'member': self.pub(u, mem)})
        if meth == 'POST' and p == '/api/logout':
            TOKENS.pop(self.headers['Authorization'][7:], None)
            return self.send(200, {'ok': True})
        if meth == 'POST' and p == '/api/reports': return self.report(u, raw)
        if meth != 'GET': raise Err(405, 'method')
        if p.startswith('/files/'): return self.file(p[7:])
        if p == '/api/games':
            gs = [g for g in self.load('games.json')['games'] if q.get('apps') == '1' or g.get('source') != 'app']
            for g in gs:
                a = g.get('apk')
                if a: a['size'], a['mtime'], a['etag'] = stat(os.path.join(W, 'nas/ports', *a['path']))
                for f in g.get('files') or []: f['size'] = os.path.getsize(self.local(f['url']))
            return self.send(200, {'games': gs})
        if p == '/api/emukit':
            k = self.load('emukit.json')
            for f in k['apps'] + [f for s in k['bios'] for f in s['files']]:
                f['size'] = os.path.getsize(os.path.join(W, 'files', f.pop('file')))
            return self.send(200, k)
        m = re.fullmatch(r'/api/emukit/([^/]+)/file', p)
        if m:
            k = self.load('emukit.json')
            for f in k['apps'] + [f for s in k['bios'] for f in s['files']]:
                if f['id'] == m[1]: return self.file(f['file'])
            raise Err(404, 'not_found')
        if p == '/api/roms':
            r = self.load('roms.json')
            for pl in r['platforms']:
                for g in pl['games']:
                    full = os.path.join(W, 'nas', *g['path'])
                    if os.path.isdir(full):
                        fs = [stat(os.path.join(d, n)) for d, _, ns in os.walk(full) for n in ns]
                        g['size'], g['mtime'] = sum(f[0] for f in fs), max([f[1] for f in fs] or [0])
                    else: g['size'], g['mtime'], _ = stat(full)
            r['error'] = None
            return self.send(200, r)
        if p == '/api/launcher':
            l = self.load('launcher.json')
            l['size'] = os.path.getsize(self.local(l['url']))
            return self.send(200, l)
        if p == '/api/nas':
            return self.send(200, {'configured': True, 'baseUrl': self.NAS, 'root': '/ports', 'username': NAS_USER, 'password': NAS_PASS})
        raise Err(404, 'not_found')

    def local(self, url): return os.path.join(self.W, 'files', url.split('/files/', 1)[1])

    def file(self, rel):
        root = os.path.realpath(os.path.join(self.W, 'files'))
        f = os.path.realpath(os.path.join(root, rel))
        if not f.startswith(root + os.sep) or not os.path.isfile(f): raise Err(404, 'not_found')
        size = os.path.getsize(f)
        a, b, st = 0, size - 1, 200
        r = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range', '').strip())
        if r and (r[1] or r[2]):
            if r[1]: a, b = int(r[1]), min(int(r[2] or size - 1), size - 1)
            else: a = max(0, size - int(r[2]))
            if a >= size or a > b:
                return self.send(416, {'error': 'range'}, [('Content-Range', 'bytes */%d' % size)])
            st = 206
        with open(f, 'rb') as fh:
            fh.seek(a); body = fh.read(b - a + 1)
        hs = [('Content-Type', mimetypes.guess_type(f)[0] or 'application/octet-stream'), ('Accept-Ranges', 'bytes')]
        if st == 206: hs.append(('Content-Range', 'bytes %d-%d/%d' % (a, b, size)))
        self.send(st, headers=hs, body=body)

    def report_ids(self):
        d = os.path.join(self.W, 'reports')
        return sorted(int(n) for n in os.listdir(d) if n.isdigit()) if os.path.isdir(d) else []

    def report(self, user, raw):
        ct = self.headers.get('Content-Type', '')
        if not ct.startswith('multipart/form-data'): raise Err(400, 'multipart')
        msg = email.parser.BytesParser(policy=email.policy.default).parsebytes(b'Content-Type: ' + ct.encode() + b'\r\n\r\n' + raw)
        fields, files = {}, []
        for part in msg.iter_parts():
            name, data = part.get_param('name', header='content-disposition'), part.get_payload(decode=True) or b''
            if part.get_filename() is not None: files.append((part.get_filename(), part.get_content_type(), data))
            elif name: fields[name] = data.decode('utf-8', 'replace')
        title, body = fields.get('title', '').strip(), fields.get('body', '').strip()
        if not title or len(title) > 120: raise Err(400, 'title')
        if not body or len(body) > 5000: raise Err(400, 'body')
        if len(files) > 4: raise Err(400, 'too_many_files')
        for _, t, d in files:
            if t.split('/')[0] not in ('image', 'video'): raise Err(400, 'file_type')
        for _, t, d in files:
            if len(d) > (10 if t.startswith('image/') else 300) * MiB: raise Err(413, 'file_too_large')
        if sum(len(d) for _, _, d in files) > 400 * MiB: raise Err(413, 'too_large')
        with LOCK:
            today, ids = datetime.date.today().isoformat(), self.report_ids()
            mine = [r for r in (self.load('reports/%s/report.json' % n) for n in ids)
                    if r['username'] == user and r['created'][:10] == today]
            if len(mine) >= 10: raise Err(429, 'limited')
            n = (ids or [0])[-1] + 1
            d = os.path.join(self.W, 'reports', str(n))
            os.makedirs(d)
            meta = []
            for i, (fn, t, data) in enumerate(files):
                safe = '%d-%s' % (i + 1, re.sub(r'[^\w.-]', '_', os.path.basename(fn)) or 'file')
                with open(os.path.join(d, safe), 'wb') as f: f.write(data)
                meta.append({'name': fn, 'file': safe, 'size': len(data), 'type': t})
            rep = {'id': n, 'username': user, 'created': datetime.datetime.now().isoformat(timespec='seconds')}
            for k in ('category', 'categories', 'title', 'body', 'game_slug', 'rom_name', 'device'):
                rep[k] = fields.get(k)
            rep.update(title=title, body=body, files=meta)
            with open(os.path.join(d, 'report.json'), 'w', encoding='utf-8') as f: json.dump(rep, f, ensure_ascii=False, indent=1)
        self.send(200, {'ok': True, 'id': n})


def wait_port(port, proc, secs=20):
    end = time.time() + secs
    while time.time() < end:
        if proc.poll() is not None: sys.exit('rclone exited (%s)' % proc.returncode)
        try:
            socket.create_connection(('127.0.0.1', port), 0.5).close(); return
        except OSError: time.sleep(0.1)
    sys.exit('rclone did not start')


def serve(a):
    W = os.path.abspath(a.work)
    shutil.rmtree(W, ignore_errors=True)
    shutil.copytree(os.path.join(HERE, 'data'), W)
    shutil.copytree(os.path.join(HERE, 'nas'), os.path.join(W, 'nas'))
    with open(os.path.join(W, 'apks.json')) as f:
        for out, pkg, vc, name in json.load(f): apk(os.path.join(W, out), pkg, vc, name)
    H.W, H.BASE, H.NAS = W, 'http://127.0.0.1:%d' % a.port, 'http://127.0.0.1:%d' % a.nas_port
    srv = ThreadingHTTPServer(('127.0.0.1', a.port), H)
    # --dir-cache-time 0s: files published while running (newer APKs) show up at once.
    rc = subprocess.Popen(['rclone', 'serve', 'webdav', os.path.join(W, 'nas'), '--addr', '127.0.0.1:%d' % a.nas_port,
                           '--user', NAS_USER, '--pass', NAS_PASS, '--dir-cache-time', '0s', '--log-file', os.path.join(W, 'rclone.log')],
                          stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL,
                          preexec_fn=lambda: ctypes.CDLL(None).prctl(1, signal.SIGTERM))  # dies with us
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        wait_port(a.nas_port, rc)
        print('READY', flush=True)
        srv.serve_forever()
    finally:
        rc.terminate()
        try: rc.wait(5)
        except subprocess.TimeoutExpired: rc.kill()


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument('cmd', nargs='*')
    ap.add_argument('--port', type=int, default=8080)
    ap.add_argument('--nas-port', type=int, default=8081)
    ap.add_argument('--work', default=os.path.join(tempfile.gettempdir(), 'stubwork'))
    a = ap.parse_args()
    if not a.cmd: return serve(a)
    if a.cmd[0] == 'approve' and len(a.cmd) == 2:
        req = urllib.request.Request('http://127.0.0.1:%d/admin/approve' % a.port, json.dumps({'username': a.cmd[1]}).encode(),
                                     {'Content-Type': 'application/json'})
        return print(urllib.request.urlopen(req).read().decode())
    if a.cmd[0] == 'apk' and len(a.cmd) == 5: return apk(*a.cmd[1:])
    ap.error('unknown command')


if __name__ == '__main__':
    main()
