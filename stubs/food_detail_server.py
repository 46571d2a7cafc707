#!/usr/bin/env python3
"""Stand-in for the food-detail server, which can't be had here. GET /foods/<name> answers with the
food of that name from foods.json beside this file, or 404 for a name that it doesn't know; its
photo URLs are made absolute against the address that the request came in on. GET /photo.png
serves the placeholder photo. It listens on this machine at the port given (8765 by default),
the one that the app's food_detail_server_url setting names."""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import unquote

HERE = Path(__file__).parent
FOODS = {food["name"]: food for food in json.loads((HERE / "foods.json").read_text())}
PHOTO = (HERE / "photo.png").read_bytes()


class FoodDetailHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = unquote(self.path)
        if path == "/photo.png":
            self.answer(200, "image/png", PHOTO)
        elif path.startswith("/foods/") and path[len("/foods/"):] in FOODS:
            food = dict(FOODS[path[len("/foods/"):]])
            for key in ("photo_thumb_url", "photo_hires_url"):
                food[key] = "http://%s%s" % (self.headers["Host"], food[key])
            self.answer(200, "application/json", json.dumps(food).encode())
        else:
            self.answer(404, "application/json", b'{"error": "not found"}')

    def answer(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("localhost", port), FoodDetailHandler).serve_forever()
