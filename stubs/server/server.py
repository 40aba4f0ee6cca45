#!/usr/bin/python3
# Stands in for the maker's Callnote server ({server.protocol}://{server.host}/{server.app.name}) and its analytics
# queue (sqs.url), which cannot be reached from here. It answers only the calls the program makes:
# - licence: /version answers; check-with-email-only-3tier and check-license-type always refuse (not valid, licence
#   type regular); no key, trial, date or registration passes;
# - the licence checks, records/register and the queue's SendMessage are appended to <data>/requests.log, one JSON
#   line a call, with the body as sent;
# - records/contact-us-email gives the contact address of settings.properties; contact delivers the form, decrypted,
#   to the mbox file <data>/mailbox;
# - billing: check-profile-by-email names PayPal with the rates of settings.properties; paypal/geturl gives a page of
#   the stand-in; every payment stays unpaid (paypal/check CREATED, charge-transcribe declined) until a test's own
#   call, POST test/paid {email, callId}, marks that call paid;
# - transcription: transcribe/add decodes each uploaded part with ffmpeg and runs Debian's pocketsphinx on it, and
#   transcribe/new answers PROCESSING until its lines (words and times, marked by the part) are ready; an unpaid
#   order, or a language other than English (US), ends in ERROR;
# - subtitles: computed from the stored lines of the call; subtitles/regenerate stores the edited transcription text;
# - evernote and facebook tokens: none.
# Bodies marked encrypted use the scheme of com.ralrino.tools.CryptUtil, which both sides share. It listens on the
# loopback address at the port that server.host names in the program's config.properties.
#   /usr/bin/python3 stubs/server/server.py [--data <folder>]   (default target/server)
import argparse
import base64
import hashlib
import itertools
import json
import math
import os
import re
import subprocess
import tempfile
import threading
import time
from email import policy
from email.parser import BytesParser
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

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


CONFIG = read_properties(os.path.join(ROOT, "src/main/resources/com/ralrino/config/config.properties"))
APP = "/" + CONFIG["server.app.name"]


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


MARKERS = {"author": "AUTHOR", "participants": "PARTICIPANTS", "audio": None}
HEADER = re.compile(r"^(.*?)\s*\[((?:\d+:)?\d+:\d+) - ((?:\d+:)?\d+:\d+)\]")


def recognize(folder, name, data, marker):
    """The lines pocketsphinx hears in one uploaded part: one line an utterance, its words and times in ms."""
    source, wav = os.path.join(folder, name), os.path.join(folder, name + ".wav")
    with open(source, "wb") as output:
        output.write(data)
    subprocess.run(["ffmpeg", "-loglevel", "error", "-y", "-i", source, "-ar", "16000", "-ac", "1", "-c:a", "pcm_s16le",
                    wav], check=True)
    heard = subprocess.run(["pocketsphinx_continuous", "-infile", wav, "-time", "yes", "-logfn", "/dev/null"],
                           check=True, capture_output=True, text=True).stdout
    lines, words = [], []
    for row in heard.splitlines() + ["</s> 0 0 1"]:
        fields = row.split()
        if len(fields) != 4 or not re.fullmatch(r"[\d.]+", fields[1]):
            continue
        word = re.sub(r"\(\d+\)$", "", fields[0])
        if word == "</s>" and words:
            lines.append({"value": " ".join(w for w, _, _ in words), "marker": marker,
                          "timestamp": round(words[0][1] * 1000), "end": round(words[-1][2] * 1000)})
            words = []
        elif not word.startswith(("<", "[")):
            words.append((word, float(fields[1]), float(fields[2])))
    return lines


def milliseconds(time_text):
    seconds = 0
    for part in time_text.split(":"):
        seconds = seconds * 60 + int(part)
    return seconds * 1000


def edited_lines(stored, blocks):
    """The lines of an edited transcription text (a block a speaker run: its header, then a phrase a line); each
    phrase keeps the times and marker of the stored line in its place, or takes its header's."""
    lines = []
    for block in blocks:
        rows = [row.strip() for row in block.strip().splitlines() if row.strip()]
        header = HEADER.match(rows[0]) if rows else None
        if not header:
            continue
        marker = "AUTHOR" if header.group(1) == "Me" else "PARTICIPANTS"
        for row in rows[1:]:
            old = stored[len(lines)] if len(lines) < len(stored) else None
            lines.append({"value": re.sub(r"^-\s*", "", row), "marker": old["marker"] if old else marker,
                          "timestamp": old["timestamp"] if old else milliseconds(header.group(2)),
                          "end": old["end"] if old else milliseconds(header.group(3))})
    return lines


class Server(ThreadingHTTPServer):

    def __init__(self, port, data, settings):
        super().__init__(("127.0.0.1", port), Handler)
        self.data = data
        self.settings = settings
        self.lock = threading.Lock()
        self.ids = itertools.count(int(time.time()))
        self.payments = {}  # (email, call id) -> payment id, once a test paid
        self.charged = set()  # payment ids charged
        self.jobs = {}  # job id -> (status, response)
        self.lines = {}  # (email, call id) -> transcription lines of the call

    def rate(self, method):
        return float(self.settings["transcribe.rate.google" if method == "google_speech" else "transcribe.rate.watson"])

    def transcribe(self, job, email, call_id, parts):
        try:
            lines = []
            with tempfile.TemporaryDirectory() as folder:
                for name, data in parts:
                    lines += recognize(folder, name, data, MARKERS.get(name))
            lines.sort(key=lambda line: line["timestamp"])
            self.lines[(email, call_id)] = lines
            self.jobs[job] = ("FINISHED", lines)
        except Exception as e:
            self.jobs[job] = ("ERROR", "The audio could not be transcribed: %s" % e)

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

    def customer_profile(self):
        request = self.encrypted_body()
        rate = self.server.rate(request.get("transcription-method"))
        free = int(self.server.settings["transcribe.free.minutes"])
        minutes = math.ceil(request.get("callLength", 0) / 60000)
        self.answer_encrypted({
            "paymentType": "paypal", "paypal_url": self.page_url(request["email"], request.get("callId")),
            "transcriptionCost": max(minutes - free, 0) * rate, "transcribeRate": rate,
            "transcribeRateWatson": self.server.rate("watson"),
            "transcribeRateGoogle": self.server.rate("google_speech"),
            "freeMinutesGoogle": free, "freeMinutesWatson": free})

    def page_url(self, email, call_id):
        return "http://%s%s/paypal/pay/%s/%s" % (CONFIG["server.host"], APP, email, call_id)

    def paypal_url(self):
        request = self.encrypted_body()
        self.answer_encrypted({"paypal_url": self.page_url(request["email"], request.get("callId"))})

    def paypal_page(self, email, call_id):
        paid = (unquote(email), call_id) in self.server.payments
        self.answer(200, "text/html", "<html><body><h1>Callnote transcription</h1><p>The transcription of call %s is "
                    "%s.</p></body></html>" % (call_id, "paid" if paid else "not paid: this stand-in takes no payment"))

    def paypal_check(self, email, call_id):
        payment = self.server.payments.get((unquote(email), call_id))
        self.answer(200, "application/json", json.dumps(
            {"state": "APPROVED", "id": payment} if payment else {"state": "CREATED"}))

    def charge(self):
        request = self.encrypted_body()
        payment = next((payment for (email, call_id), payment in self.server.payments.items()
                        if email == request["email"] and payment not in self.server.charged), None)
        if payment:
            self.server.charged.add(payment)
        self.answer_encrypted({"isSuccessful": payment is not None, "paymentId": payment or ""})

    def subtract_free_minutes(self):
        self.server.log("subtract-free-minutes", self.encrypted_body())
        self.answer_encrypted({})

    def test_paid(self):
        request = json.loads(self.body())
        key = (request["email"], str(request["callId"]))
        payment = self.server.payments.setdefault(key, next(self.server.ids))
        self.answer(200, "application/json", json.dumps({"paymentId": payment}))

    def transcribe_add(self, email):
        email = unquote(email)
        message = BytesParser(policy=policy.default).parsebytes(
            b"Content-Type: " + self.headers["Content-Type"].encode("ascii") + b"\r\n\r\n" + self.body())
        fields = {part.get_param("name", header="content-disposition"): part.get_payload(decode=True)
                  for part in message.iter_parts()}
        text = {name: fields[name].decode("utf-8") for name in ("paymentId", "callId", "language") if name in fields}
        call_id = text.get("callId")
        job = next(self.server.ids)
        self.server.log("transcribe/add", dict(text, email=email, parts=[name for name in MARKERS if name in fields]))
        if not text.get("paymentId") or self.server.payments.get((email, call_id)) != int(text["paymentId"]):
            self.server.jobs[job] = ("ERROR", "The transcription of this call is not paid.")
        elif text.get("language") != "english_us":
            self.server.jobs[job] = ("ERROR", "Only English (US) can be transcribed, not %s." % text.get("language"))
        else:
            self.server.jobs[job] = ("PROCESSING", "")
            parts = [(name, fields[name]) for name in MARKERS if name in fields]
            threading.Thread(target=self.server.transcribe, args=(job, email, call_id, parts), daemon=True).start()
        self.answer(200, "text/plain", str(job))

    def transcribe_check(self):
        status, response = self.server.jobs.get(int(json.loads(self.body())["id"]), ("NOT_FOUND", ""))
        self.answer(200, "application/json", json.dumps({"status": status, "response": response}))

    def subtitles(self, email, call_id):
        lines = self.server.lines.get((unquote(email), call_id))
        if lines is None:
            self.answer(404, "text/plain", "No transcription of this call")
            return
        self.answer(200, "application/json", json.dumps([
            {"index": index, "value": line["value"], "start": line["timestamp"] / 1000, "end": line["end"] / 1000,
             "marker": line["marker"] or "AUTHOR"} for index, line in enumerate(lines, 1)]))

    def regenerate_subtitles(self):
        request = self.encrypted_body()
        key = (request["email"], str(request["id"]))
        self.server.lines[key] = edited_lines(self.server.lines.get(key, []), request["transcriptionText"])
        self.server.log("subtitles/regenerate", request)
        self.answer_encrypted({"id": request["id"]})

    def no_token(self, email):
        self.answer(200, "application/json", "{}")

    def log_message(self, format, *args):
        pass


ROUTES = [
    ("GET", APP + "/version", Handler.version),
    ("POST", APP + "/check-with-email-only-3tier", Handler.check_licence),
    ("POST", APP + "/check-license-type", Handler.check_licence_type),
    ("POST", APP + "/records/register", Handler.register),
    ("GET", APP + "/records/contact-us-email", Handler.contact_email),
    ("POST", APP + "/contact", Handler.contact),
    ("POST", urlsplit(CONFIG["sqs.url"]).path, Handler.queue),
    ("POST", APP + "/check-profile-by-email", Handler.customer_profile),
    ("POST", APP + "/paypal/geturl", Handler.paypal_url),
    ("GET", APP + "/paypal/pay/([^/]+)/([^/]+)", Handler.paypal_page),
    ("GET", APP + "/paypal/check/([^/]+)/([^/]+)", Handler.paypal_check),
    ("POST", APP + "/charge-transcribe", Handler.charge),
    ("POST", APP + "/subtract-free-minutes", Handler.subtract_free_minutes),
    ("POST", APP + "/test/paid", Handler.test_paid),
    ("POST", APP + "/transcribe/add/([^/]+)", Handler.transcribe_add),
    ("POST", APP + "/transcribe/new", Handler.transcribe_check),
    ("GET", APP + "/subtitles/([^/]+)/([^/]+)", Handler.subtitles),
    ("POST", APP + "/subtitles/regenerate", Handler.regenerate_subtitles),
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
