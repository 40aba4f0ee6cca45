#!/usr/bin/python3
"""Stands in for Skype (its desktop API, on Linux reached over the D-Bus session bus), for the Skype proxy and its
skype-java-api Linux connector: the service com.Skype.API at /com/Skype answers Invoke(command) with Skype's text
reply, and Skype's notifications go to the attached client's /com/Skype/Client (com.Skype.API.Client.Notify). It
answers the commands the proxy sends and logs each one on standard error.

    /usr/bin/python3 stubs/skype/skype.py <own handle> <full name>

It then plays the call that its standard input describes, a line at a time as the lines come:
    call <handle> <handle> ...   these partners call in and the call is answered (a call per partner, as Skype has)
    chat <handle> <text>         a chat line from a partner, or from the own handle
    end                          the call ends
Skype quits when its input ends.
"""
import sys
import threading
import time

import dbus
import dbus.mainloop.glib
import dbus.service
from gi.repository import GLib


def log(text):
    print(text, file=sys.stderr, flush=True)


class Skype(dbus.service.Object):

    def __init__(self, bus, handle, full_name):
        super().__init__(bus, '/com/Skype')
        self.handle = handle
        self.full_name = full_name
        self.client = None
        self.last_id = 100
        self.calls = {}
        self.messages = {}

    @dbus.service.method('com.Skype.API', in_signature='s', out_signature='s', sender_keyword='sender')
    def Invoke(self, command, sender=None):
        log('-> ' + command)
        words = command.split(' ')
        command_id = words.pop(0) + ' ' if words[0].startswith('#') else ''
        answer = command_id + self.answer(words, sender)
        log('<- ' + answer)
        return answer

    def answer(self, words, sender):
        if words[0] == 'NAME':
            self.client = sender
            return 'OK'
        if words[0] == 'PROTOCOL':
            return 'PROTOCOL %d' % min(int(words[1]), 8)
        if words[:3] == ['GET', 'PROFILE', 'FULLNAME']:
            return 'PROFILE FULLNAME ' + self.full_name
        if words[:2] == ['GET', 'CURRENTUSERHANDLE']:
            return 'CURRENTUSERHANDLE ' + self.handle
        if words[:2] == ['SEARCH', 'ACTIVECALLS']:
            return 'CALLS ' + ', '.join(i for i, call in self.calls.items() if call['STATUS'] != 'FINISHED')
        if words[:2] == ['SEARCH', 'MISSEDMESSAGES']:
            return 'CHATMESSAGES ' + ', '.join(i for i, line in self.messages.items() if line['STATUS'] == 'RECEIVED')
        if words[:2] == ['SET', 'CHATMESSAGE'] and words[3:] == ['SEEN'] and words[2] in self.messages:
            self.messages[words[2]]['STATUS'] = 'READ'
            return 'CHATMESSAGE %s STATUS READ' % words[2]
        objects = {'CALL': self.calls, 'CHATMESSAGE': self.messages}
        if len(words) == 4 and words[0] == 'GET' and words[1] in objects:
            properties = objects[words[1]].get(words[2], {})
            if words[3] in properties:
                return ' '.join(words[1:] + [properties[words[3]]])
            return 'ERROR 7 GET: invalid WHAT'
        return 'ERROR 2 Unknown command'

    def notify(self, notification):
        log('<= ' + notification)
        if self.client:
            client = self.connection.get_object(self.client, '/com/Skype/Client', introspect=False)
            client.Notify(notification, dbus_interface='com.Skype.API.Client', reply_handler=lambda: None,
                          error_handler=lambda error: log('Notify failed: %s' % error))

    def new_id(self):
        self.last_id += 1
        return str(self.last_id)

    def play(self, line):
        log('play: ' + line)
        words = line.split(' ')
        if words[0] == 'call':
            for partner in words[1:]:
                call = self.new_id()
                self.calls[call] = {'PARTNER_HANDLE': partner, 'TYPE': 'INCOMING_P2P', 'STATUS': 'RINGING'}
                self.notify('CALL %s STATUS RINGING' % call)
                self.calls[call]['STATUS'] = 'INPROGRESS'
                self.notify('CALL %s STATUS INPROGRESS' % call)
        elif words[0] == 'chat' and len(words) > 2:
            message = self.new_id()
            status = 'SENT' if words[1] == self.handle else 'RECEIVED'
            self.messages[message] = {'FROM_HANDLE': words[1], 'BODY': ' '.join(words[2:]), 'STATUS': status,
                                      'TIMESTAMP': str(int(time.time()))}
            self.notify('CHATMESSAGE %s STATUS %s' % (message, status))
        elif words[0] == 'end':
            for call, properties in self.calls.items():
                if properties['STATUS'] != 'FINISHED':
                    properties['STATUS'] = 'FINISHED'
                    self.notify('CALL %s STATUS FINISHED' % call)
        return False


def main():
    dbus.mainloop.glib.DBusGMainLoop(set_as_default=True)
    bus = dbus.SessionBus()
    skype = Skype(bus, sys.argv[1], sys.argv[2])
    name = dbus.service.BusName('com.Skype.API', bus)
    loop = GLib.MainLoop()

    def read():
        for line in sys.stdin:
            GLib.idle_add(skype.play, line.strip())
        GLib.idle_add(loop.quit)

    threading.Thread(target=read, daemon=True).start()
    log('Skype runs as %s (%s), %s on the session bus' % (skype.handle, skype.full_name, name.get_name()))
    loop.run()


if __name__ == '__main__':
    main()
