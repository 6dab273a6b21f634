#!/usr/bin/env python3
"""Stand-in for the ad server, which is not rebuilt here: a plain local server that lets the SDK run.

Usage: python3 stubs/ad_server.py PORT   (binds 127.0.0.1:PORT)

  POST /api/v1/ad     one ad per requested placement, taken in turn from stubs/ads.json, with that
                      placement's placement/placement_id and impUrl, clickUrl, favicon pointing back
                      here; 204 with no body when the request carries no messages
  POST /ad-feedback   204
  GET  /imp, /click   204 (impression and click URLs)
  GET  /favicon.png   stubs/favicon.png
Each request's method, path and body is printed.
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'ads.json')) as f:
    ADS = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, code, body=b'', content_type='application/json'):
        self.send_response(code)
        if code != 204:
            self.send_header('Content-Type', content_type)
            self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if code != 204:
            self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8', 'replace')
        print(f'{self.command} {self.path} {body}', flush=True)
        if self.path == '/api/v1/ad':
            request = json.loads(body or '{}')
            if not request.get('messages'):
                return self.reply(204)
            base = f'http://{self.headers.get("Host")}'
            ads = []
            for i, placement in enumerate(request.get('placements', [])):
                ad = dict(ADS[i % len(ADS)])
                ad['placement'] = placement.get('placement')
                ad['placement_id'] = placement.get('placement_id')
                ref = quote(f'{ad["placement"]}-{ad["placement_id"]}')
                ad['impUrl'] = f'{base}/imp?ad={ref}'
                ad['clickUrl'] = f'{base}/click?ad={ref}'
                ad['favicon'] = f'{base}/favicon.png'
                ads.append(ad)
            return self.reply(200, json.dumps(ads).encode())
        if self.path == '/ad-feedback':
            return self.reply(204)
        self.reply(404)

    def do_GET(self):
        print(f'{self.command} {self.path}', flush=True)
        if self.path == '/favicon.png':
            with open(os.path.join(HERE, 'favicon.png'), 'rb') as f:
                return self.reply(200, f.read(), 'image/png')
        if self.path.startswith(('/imp', '/click')):
            return self.reply(204)
        self.reply(404)


if __name__ == '__main__':
    port = int(sys.argv[1])
    print(f'ad server stand-in on http://127.0.0.1:{port}', flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
