"""Writes the game's resource packs in the layout TrigResourceUtil.openResource reads:
u16 entryCount, u16 blockCount (1), u16 blockStart (0), int32 offsets[n+1], then each entry as
one skipped byte and its payload, all little-endian."""
import os
import struct

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def pack(entries):
    head = struct.pack("<HHH", len(entries), 1, 0)
    pos = len(head) + 4 * (len(entries) + 1)
    offsets, body = [], b""
    for entry in entries:
        offsets.append(pos)
        body += b"\0" + entry
        pos += 1 + len(entry)
    offsets.append(pos)
    return head + b"".join(struct.pack("<i", o) for o in offsets) + body


def write(name, data):
    os.makedirs(RES, exist_ok=True)
    with open(os.path.join(RES, name), "wb") as out:
        out.write(data)
