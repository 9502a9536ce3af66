#!/usr/bin/env python3
"""Stand-in for the school portal's server, which can't be had here.

Answers the app's add-student POST (ServerUrls.ADD_STUDENT, a JSON body of reg_id, school_id,
password and gcm_id) from accounts.json beside this file, on 127.0.0.1.
Run: python3 stubs/school_portal.py PORT
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

ADD_STUDENT = "/api/add_student"
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json")


def answer(request):
    with open(DATA) as f:
        accounts = json.load(f)
    account = next((a for a in accounts if a["reg_id"] == request.get("reg_id")), None)
    school_id = request.get("school_id") or ""
    if account is None or account["password"] != request.get("password") \
            or school_id not in ("", account["school_id"]):
        return {"resp": "failed", "message": "invalid"}
    if not account["active"]:
        return {"resp": "failed", "message": "inactive", "contact": account["contact"]}
    students = [dict(student, school_id=account["school_id"]) for student in account["students"]]
    return {"resp": "success", "student_details": students}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != ADD_STUDENT:
            self.send_error(404)
            return
        length = int(self.headers.get("Content-Length", 0))
        body = json.dumps(answer(json.loads(self.rfile.read(length) or b"{}"))).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
