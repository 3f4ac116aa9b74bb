#!/usr/bin/env python3
"""Writes the placeholder icons: one solid shape each, 24x24 PNG, into src/main/res/drawable."""
import struct, zlib

def png(path, color, inside):
    rows = b"".join(b"\0" + b"".join(bytes(color + (255,)) if inside(x, y) else b"\0\0\0\0" for x in range(24)) for y in range(24))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open("src/main/res/drawable/%s.png" % path, "wb") as out:
        out.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 24, 24, 8, 6, 0, 0, 0))
                  + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

png("ic_shuffle_black_24dp", (33, 150, 243), lambda x, y: abs(x - 11.5) + abs(y - 11.5) <= 10)          # blue diamond
png("ic_repeat_black_24dp", (76, 175, 80), lambda x, y: (x - 11.5) ** 2 + (y - 11.5) ** 2 <= 100)       # green disc
png("ic_repeat_one_black_24dp", (255, 152, 0), lambda x, y: 3 <= x <= 20 and 3 <= y <= 20)             # orange square
png("ic_share_black_24dp", (156, 39, 176), lambda x, y: y >= 3 and abs(x - 11.5) <= (y - 3) / 1.8)    # purple triangle
