#!/usr/bin/python3
# Stands in for the maker's Callnote server ({server.protocol}://{server.host}/{server.app.name}) and its analytics
# queue (sqs.url), which cannot be reached from here. It answers only the calls the program makes:
# - licence: /version answers; check-with-email-only-3tier and check-license-type always refuse (not valid, licence
#   type regular); no key, trial, date or registration passes;
# - the licence checks, records/register and the queue's SendMessage are appended to <data>/requests.log, one JSON
#   line a call, with the body as sent;
# - records/contact-us-email gives the contact address of settings.properties; contact delivers the form, decrypted,
#   to the mbox file <data>/mailbox;
# - evernote and facebook tokens: none.
# Bodies marked encrypted use the scheme of com.ralrino.tools.CryptUtil, which both sides share. It listens on the
# loopback address at the port that server.host names in the program's config.properties.
#   /usr/bin/python3 stubs/server/server.py [--data <folder>]   (default target/server)
import argparse
import base64
import hashlib
import json
import os
import re
import threading
import time
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

from cryptography.hazmat.primitives import padding
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
KEY = hashlib.sha256(b"callnote-server-exchange").digest()[:16]


def read_properties(path):
    values = {}
    with open(path, encoding="utf-8") as lines:
        for line in lines:
            if "=" in line and not line.lstrip().startswith("#"):
                key, value = line.split("=", 1)
                values[key.strip()] = value.strip()
    return values


def encrypt(text):
    iv = os.urandom(16)
    padder = padding.PKCS7(128).padder()
    data = padder.update(text.encode("utf-8")) + padder.finalize()
    encryptor = Cipher(algorithms.AES(KEY), modes.CBC(iv)).encryptor()
    return base64.b64encode(iv + encryptor.update(data) + encryptor.finalize()).decode("ascii")


def decrypt(text):
    data = base64.b64decode(text.strip())
    decryptor = Cipher(algorithms.AES(KEY), modes.CBC(data[:16])).decryptor()
    unpadder = padding.PKCS7(128).unpadder()
    plain = unpadder.update(decryptor.update(data[16:]) + decryptor.finalize()) + unpadder.finalize()
    return plain.decode("utf-8")


class Server(ThreadingHTTPServer):

    def __init__(self, port, data, settings):
        super().__init__(("127.0.0.1", port), Handler)
        self.data = data
        self.settings = settings
        self.lock = threading.Lock()

    def log(self, call, body):
        with self.lock, open(os.path.join(self.data, "requests.log"), "a", encoding="utf-8") as log:
            log.write(json.dumps({"time": int(time.time() * 1000), "call": call, "body": body}) + "\n")

    def deliver(self, form):
        message = ("From callnote-contact %s\nFrom: %s <%s>\nTo: %s\nDate: %s\nSubject: Contact us: %s\n\n"
                   "Name: %s\nPhone: %s\nE-mail: %s\n\n%s\n\n") % (
            time.asctime(), form.get("name"), form.get("email"), self.settings["contact.email"],
            formatdate(localtime=True), form.get("name"), form.get("name"), form.get("phone"), form.get("email"),
            re.sub(r"(?m)^From ", ">From ", form.get("comment") or ""))
        with self.lock, open(os.path.join(self.data, "mailbox"), "a", encoding="utf-8") as mailbox:
            mailbox.write(message)


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        path = urlsplit(self.path).path
        for route_method, pattern, action in ROUTES:
            match = re.fullmatch(pattern, path)
            if route_method == method and match:
                try:
                    action(self, *match.groups())
                except Exception as e:
                    self.log_error("%s %s: %r", method, path, e)
                    self.answer(500, "text/plain", str(e))
                return
        self.answer(404, "text/plain", "Not found")

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def encrypted_body(self):
        return json.loads(decrypt(self.body().decode("ascii")))

    def answer(self, status, content_type, text):
        data = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def answer_encrypted(self, values):
        self.answer(200, "text/plain", encrypt(json.dumps(values)))

    def version(self):
        self.server.log("version", {})
        self.answer(200, "text/plain", "ok")

    def check_licence(self):
        request = self.encrypted_body()
        self.server.log("check-with-email-only-3tier", request)
        self.answer_encrypted({"time": request["time"], "valid": False})

    def check_licence_type(self):
        self.encrypted_body()
        self.answer_encrypted({"licenseType": "regular"})

    def register(self):
        request = json.loads(self.body())
        self.server.log("records/register", request)
        self.answer_encrypted({"random": request.get("random")})

    def contact_email(self):
        self.answer(200, "text/plain", self.server.settings["contact.email"])

    def contact(self):
        form = self.encrypted_body()
        self.server.deliver(form)
        self.server.log("contact", {"email": form.get("email")})
        self.answer_encrypted({"time": form.get("time")})

    def queue(self):
        form = parse_qs(self.body().decode("utf-8"))
        if form.get("Action") != ["SendMessage"]:
            self.answer(400, "text/plain", "Unknown action")
            return
        self.server.log("SendMessage", json.loads(form["MessageBody"][0]))
        self.answer(200, "text/xml", "<SendMessageResponse/>")

    def no_token(self, email):
        self.answer(200, "application/json", "{}")

    def log_message(self, format, *args):
        pass


CONFIG = read_properties(os.path.join(ROOT, "src/main/resources/com/ralrino/config/config.properties"))
APP = "/" + CONFIG["server.app.name"]
ROUTES = [
    ("GET", APP + "/version", Handler.version),
    ("POST", APP + "/check-with-email-only-3tier", Handler.check_licence),
    ("POST", APP + "/check-license-type", Handler.check_licence_type),
    ("POST", APP + "/records/register", Handler.register),
    ("GET", APP + "/records/contact-us-email", Handler.contact_email),
    ("POST", APP + "/contact", Handler.contact),
    ("POST", urlsplit(CONFIG["sqs.url"]).path, Handler.queue),
    ("GET", APP + "/(?:evernote|facebook)/token/get/([^/]+)", Handler.no_token),
]


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the maker's Callnote server")
    parser.add_argument("--data", default=os.path.join(ROOT, "target", "server"),
                        help="folder of the mailbox and the request log")
    data = parser.parse_args().data
    os.makedirs(data, exist_ok=True)
    port = int(CONFIG["server.host"].rsplit(":", 1)[1])
    server = Server(port, data, read_properties(os.path.join(HERE, "settings.properties")))
    print("Callnote server stand-in on port %d, data in %s" % (port, data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
