#!/usr/bin/env python3
"""Gives the packaged resources the type ids of the committed R.java.

aapt (v1) always puts the attr type first, at 0x7f01, while R.java has drawable there. So
public.xml declares every type one higher, and this script, run on aapt's output, drops the
empty attr type and moves every other type, and every reference to it, down by one.

Usage: res_ids.py resources.ap_
"""
import re
import struct
import sys
import zipfile

REF = re.compile(rb"\x08\x00\x00\x01..(.)\x7f", re.S)  # Res_value: size 8, TYPE_REFERENCE, 0x7fTTEEEE


def shift_refs(data):
    def down(m):
        t = m.group(1)[0]
        if t < 2:
            raise SystemExit("res_ids: reference to type %d left" % t)
        return m.group(0)[:6] + bytes([t - 1]) + b"\x7f"
    return REF.sub(down, data)


def chunks(data, at, end):
    while at < end:
        kind, head, size = struct.unpack_from("<HHI", data, at)
        yield kind, data[at:at + size]
        at += size


def drop_first_string(pool):
    kind, head, size, count, styles, flags, start, sstart = struct.unpack_from("<HHIIIIII", pool)
    offs = pool[head + 4:head + 4 * count]
    rest = pool[head + 4 * count:]
    return struct.pack("<HHIIIIII", kind, head, size - 4, count - 1, styles, flags, start - 4,
                       sstart - 4 if sstart else 0) + offs + rest


def fix_package(pkg):
    head = struct.unpack_from("<H", pkg, 2)[0]
    type_off, last_type, key_off = struct.unpack_from("<III", pkg, 8 + 4 + 256)
    types = None
    keys = None
    body = []
    for kind, c in chunks(pkg, head, len(pkg)):
        if kind == 0x0001:
            if types is None:
                types = c
            else:
                keys = c
        elif kind in (0x0201, 0x0202):
            tid = c[8]
            if tid == 1:
                if kind == 0x0202 and struct.unpack_from("<I", c, 12)[0] != 0:
                    raise SystemExit("res_ids: the attr type is not empty")
                continue
            body.append(c[:8] + bytes([tid - 1]) + shift_refs(c[9:]))
        else:
            body.append(c)
    types = drop_first_string(types)
    header = bytearray(pkg[:head])
    struct.pack_into("<III", header, 8 + 4 + 256, head, last_type - 1, head + len(types))
    out = bytes(header) + types + keys + b"".join(body)
    return out[:4] + struct.pack("<I", len(out)) + out[8:]


def fix_table(arsc):
    kind, head, size, count = struct.unpack_from("<HHII", arsc)
    parts = [fix_package(c) if k == 0x0200 else c for k, c in chunks(arsc, head, size)]
    out = arsc[:head] + b"".join(parts)
    return out[:4] + struct.pack("<I", len(out)) + out[8:]


def main(path):
    with zipfile.ZipFile(path) as z:
        items = [(i, z.read(i)) for i in z.infolist()]
    with zipfile.ZipFile(path, "w") as z:
        for info, data in items:
            if info.filename == "resources.arsc":
                data = fix_table(data)
            elif info.filename.endswith(".xml"):
                data = shift_refs(data)
            z.writestr(info, data)


if __name__ == "__main__":
    main(sys.argv[1])
