#!/usr/bin/env python3
"""Stand-in for the app's API server, which can't be had here. Python 3 standard library only.

Answers the three paths of ApiPlaceHolder from a small in-memory table of accounts; the console
stands in for the SMS that carries the OTP. Run: python3 stubs/api_server.py [port], 8080 by default.
"""
import json
import random
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

ACCOUNTS = [
    {"id": "1", "phone": "9876543210", "apikey": "a1b2c3", "password": "secret1"},
    {"id": "2", "phone": "9123456780", "apikey": "d4e5f6", "password": "secret2"},
]
otps = {}  # phone -> the last code issued for it


def account(**fields):
    return next((a for a in ACCOUNTS if all(a[k] == v for k, v in fields.items())), None)


def resend_otp(body):
    phone = body.get("phone")
    if account(phone=phone) is None:
        return {"status": "failed", "message": "Phone number not registered"}
    otps[phone] = "%04d" % random.randrange(10000)
    print("OTP for %s: %s" % (phone, otps[phone]), flush=True)
    return {"status": "success", "otpsent": {"status": "success"}}


def verify_otp(body):
    phone = body.get("phone")
    user = account(phone=phone)
    if user is None or phone not in otps or otps[phone] != body.get("otpcode"):
        return {"status": "failed", "message": "Invalid OTP"}
    del otps[phone]
    return {"status": "success", "data": {"0": {"id": user["id"], "apikey": user["apikey"]}}}


def change_password(body):
    user = account(id=body.get("userid"), apikey=body.get("apikey"))
    if user is None:
        return {"status": "failed", "message": "Invalid user"}
    user["password"] = body["pass"]
    return {"status": "success", "message": "Password changed"}


ROUTES = {"/api/resend_otp": resend_otp, "/api/verify_otp": verify_otp, "/api/change_password": change_password}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path)
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            body = None
        if route is None or not isinstance(body, dict):
            return self.send_error(404 if route is None else 400)
        reply = json.dumps(route(body)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("API stand-in on http://127.0.0.1:%d/" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
