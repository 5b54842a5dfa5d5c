#!/usr/bin/env python3
"""Makes the game's resource packs in src/main/resources: game.pak, map.pak and sound.pak.

Pack format, as PackedResources reads it: a 12-byte header (total size, index size, entry
count), the index (per entry a 4-byte size and the name without its leading '/', ended by
CR), then the entries' data in index order. The art is blank placeholder shapes; the unit
templates are LZSS-compressed behind PackedResources.magicA.
Run: python3 tools/makepacks.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
WHITE = (255, 255, 255)  # GameCanvas.transparentColor: splitFrames clears it


def png(width, height, pixel):
    rows = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def frames(w, h, count, color, rows=1):
    """A sheet of count x rows frames, each a filled ellipse of color on white."""
    def pixel(x, y):
        fx, fy = (x % w) - w / 2 + 0.5, (y % h) - h / 2 + 0.5
        return color if (fx * fx) / (w * w / 4) + (fy * fy) / (h * h / 4) <= 1 else WHITE
    return png(w * count, h * rows, pixel)


def block(w, h, color):
    return png(w, h, lambda x, y: color)


def lzss(data):
    """Greedy LZSS matching PackedResources.decompress: 4096-byte ring, matches of 3..18."""
    out, i, n = bytearray(), 0, len(data)
    while i < n:
        flags, group = 0, bytearray()
        for bit in range(8):
            if i >= n:
                break
            best, where = 0, 0
            for j in range(max(0, i - 4000), i):
                k = 0
                while k < 18 and i + k < n and data[j + k] == data[i + k]:
                    k += 1
                if k > best:
                    best, where = k, j
            if best >= 3:
                pos = (4078 + where) & 4095
                group += bytes([pos & 255, (pos >> 4) & 240 | (best - 3)])
                i += best
            else:
                flags |= 1 << bit
                group.append(data[i])
                i += 1
        out.append(flags)
        out += group
    return bytes([10, 11, 12, 33]) + bytes(out)


def name8(s):
    return s.encode("ascii").ljust(8)


def template(tid, anim, health, min_range, max_range, w, h, count, length, speed, hitbox, sprite, name):
    rec = struct.pack(">BBHHHHBBBBBB4b", tid, anim, health, health, min_range, max_range,
                      w, h, count, length, speed, 0, *hitbox)
    return rec + name8(sprite) + name8("") + name8(name)


# Unit templates: id 0 is the player; the enemies cover every layout that Unit.paint draws
UNITS = [
    template(0, 1, 1500, 0, 0, 24, 32, 13, 1, 3, (2, 26, 20, 6), "hero.png", "Hero"),
    template(1, 0, 60, 0, 0, 20, 20, 8, 2, 1, (0, 14, 20, 6), "slim.png", "Slime"),
    template(2, 1, 40, 0, 0, 20, 16, 3, 1, 2, (2, 12, 16, 4), "bat.png", "Bat"),
    template(3, 1, 80, 0, 0, 28, 20, 4, 1, 2, (2, 14, 24, 6), "wolf.png", "Wolf"),
    template(4, 1, 60, 100, 120, 20, 30, 6, 1, 1, (2, 24, 16, 6), "mage.png", "Mage"),
    template(5, 1, 120, 700, 60, 22, 30, 9, 1, 1, (2, 24, 18, 6), "gost.png", "Ghost"),
]
RECORD = len(UNITS[0])


def string_entry(s):
    data = s.encode("utf-8")
    return bytes([len(data)]) + data


def midi(notes, ticks=96):
    """A format-0 MIDI file playing notes (pitch, length in ticks) on a piano."""
    track = bytearray(b"\x00\xc0\x00")
    for pitch, length in notes:
        track += bytes([0, 0x90, pitch, 96])
        delta = bytearray([length & 127])
        length >>= 7
        while length:
            delta.insert(0, 128 | (length & 127))
            length >>= 7
        track += delta + bytes([0x80, pitch, 0])
    track += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, ticks)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def pack(path, entries):
    index = b"".join(struct.pack(">I", len(data)) + name.encode("ascii") + b"\r" for name, data in entries)
    body = b"".join(data for _, data in entries)
    with open(os.path.join(OUT, path), "wb") as f:
        f.write(struct.pack(">III", 12 + len(index) + len(body), len(index), len(entries)) + index + body)


GAME = [
    ("m0.png", frames(40, 45, 2, (60, 200, 90))),     # heal frames
    ("m1.png", frames(38, 12, 6, (230, 200, 40))),    # aura
    ("m2.png", frames(15, 15, 1, (150, 60, 200))),    # enemy spell
    ("mf1.png", frames(22, 33, 1, (170, 30, 30))),    # strong enemy spell
    ("hero.png", frames(24, 32, 13, (40, 80, 220))),
    ("icons.png", frames(16, 16, 8, (200, 120, 40))),  # skill icons
    ("glow.png", frames(24, 12, 3, (240, 230, 120), 4)),  # glowImage: glows, a row per GameCanvas.glowRows entry
    ("menu.png", block(120, 22, (90, 40, 30))),       # menuBgImage
    ("units.dat", lzss(bytes([len(UNITS), RECORD]) + b"".join(UNITS))),
    ("title.txt", string_entry("(C)2006 NORTHWIND")),
]
# the player's spell frames for spell types 2..7: Effect.frameWidths x frameHeights, per quarter
for n, (w, h, count) in enumerate([(11, 49, 2), (13, 33, 3), (20, 35, 6), (40, 37, 4), (23, 23, 2), (30, 30, 6)]):
    GAME.append(("s%d.png" % (n + 2), frames(w, h, count, (220, 90 + 20 * n, 40))))

MAP = [
    ("map.png", block(240, 300, (70, 110, 60))),
    ("slim.png", frames(20, 20, 8, (60, 170, 60))),
    ("bat.png", frames(20, 16, 3, (90, 60, 60))),
    ("wolf.png", frames(28, 20, 4, (120, 120, 130))),
    ("mage.png", frames(20, 30, 6, (120, 40, 160))),
    ("gost.png", frames(22, 30, 9, (200, 200, 230))),
]

SOUND = [
    ("music.mid", midi([(60, 96), (64, 96), (67, 96), (72, 192), (67, 96), (64, 96), (60, 192)])),
    ("kill.mid", midi([(84, 24), (79, 24)])),
]

if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    pack("game.pak", GAME)
    pack("map.pak", MAP)
    pack("sound.pak", SOUND)
