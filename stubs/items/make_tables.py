#!/usr/bin/env python3
"""Stand-in for the item sprites of the game, which can't be had here, and the tables made from them.

Draws one placeholder sprite per item (32 by 32, one solid shape in the item's own colour) into
sprites/, named as the icon cache names them, and writes the two signature tables the app ships:
src/main/assets/signatures/equipment.osg (OSG1, read by ItemSigs) and inventory.osi (OSI1, read by
InvSigs). Each signature is worked out from the sprite's opaque pixels as ItemSig.of does.
Run from the project's root: python3 stubs/items/make_tables.py
"""
import gzip, os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
SLOTS = ["head", "cape", "neck", "ammo", "weapon", "2h", "body", "shield", "legs", "hands", "feet", "ring"]

def circle(cx, cy, r): return lambda x, y: (x - cx) ** 2 + (y - cy) ** 2 <= r * r
def ring(cx, cy, r, t): return lambda x, y: (r - t) ** 2 <= (x - cx) ** 2 + (y - cy) ** 2 <= r * r
def rect(x0, y0, x1, y1): return lambda x, y: x0 <= x < x1 and y0 <= y < y1
def diamond(cx, cy, r): return lambda x, y: abs(x - cx) + abs(y - cy) <= r
def triangle(top, bottom): return lambda x, y: top <= y < bottom and abs(x - 16) <= (y - top) * 0.6
def slash(): return lambda x, y: 5 <= x < 27 and 5 <= y < 27 and abs(x - y) <= 3

# name, id, slot (equipment) or None (inventory only), shape, colour
ITEMS = [
    ("Rune full helm", 1163, "head", rect(6, 6, 26, 22), (60, 160, 170)),
    ("Fire cape", 6570, "cape", triangle(5, 28), (230, 110, 20)),
    ("Amulet of glory", 1704, "neck", ring(16, 16, 11, 4), (220, 180, 50)),
    ("Rune arrow", 892, "ammo", rect(14, 4, 18, 28), (100, 160, 220)),
    ("Abyssal whip", 4151, "weapon", slash(), (150, 150, 190)),
    ("Dragon scimitar", 4587, "weapon", rect(13, 4, 19, 28), (200, 40, 40)),
    ("Rune platebody", 1127, "body", rect(5, 5, 27, 27), (60, 150, 160)),
    ("Rune kiteshield", 1201, "shield", diamond(16, 16, 12), (70, 140, 170)),
    ("Rune platelegs", 1079, "legs", rect(9, 4, 23, 28), (60, 140, 160)),
    ("Dragon boots", 11840, "feet", rect(5, 14, 27, 26), (190, 40, 40)),
    ("Ring of wealth", 2572, "ring", ring(16, 16, 7, 3), (240, 200, 60)),
    ("Shark", 385, None, circle(16, 16, 11), (90, 120, 160)),
    ("Lobster", 379, None, diamond(16, 18, 11), (200, 90, 30)),
    ("Coins", 995, None, circle(19, 21, 9), (230, 190, 40)),
    ("Prayer potion(4)", 2434, None, rect(10, 6, 22, 28), (40, 200, 190)),
]
INVENTORY = ["Shark", "Lobster", "Coins", "Prayer potion(4)", "Rune arrow", "Abyssal whip"]

def slug(name):
    return "".join(c if c.isalnum() and c.isascii() or c in "._()-" else "_" for c in name + ".png")

def png(path, pixels):
    rows = b"".join(b"\0" + b"".join(bytes(p) for p in pixels[y * 32:(y + 1) * 32]) for y in range(32))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

def signature(pixels):
    """Bounding size, per-cell coverage 0..15 and 5-5-5 colour, as ItemSig.of works them out."""
    on = [p[3] >= 128 for p in pixels]
    xs = [i % 32 for i in range(1024) if on[i]]
    ys = [i // 32 for i in range(1024) if on[i]]
    x0, x1, y0, y1 = min(xs), max(xs), min(ys), max(ys)
    bw, bh = x1 - x0 + 1, y1 - y0 + 1
    count, hits, sums = [0] * 64, [0] * 64, [[0, 0, 0] for _ in range(64)]
    for y in range(y0, y1 + 1):
        for x in range(x0, x1 + 1):
            cell = (y - y0) * 8 // bh * 8 + (x - x0) * 8 // bw
            count[cell] += 1
            if on[y * 32 + x]:
                hits[cell] += 1
                for c in range(3): sums[cell][c] += pixels[y * 32 + x][c]
    cov = [0 if count[c] == 0 else round(hits[c] * 15 / count[c]) for c in range(64)]
    rgb = [0 if hits[c] == 0 else ((sums[c][0] // hits[c]) >> 3) << 10 | ((sums[c][1] // hits[c]) >> 3) << 5
           | (sums[c][2] // hits[c]) >> 3 for c in range(64)]
    return bw, bh, cov, rgb

def text(s):
    b = s.encode("utf-8")
    return bytes([len(b)]) + b

def table(magic, entries):
    """entries: (id, pixels, slot or None, name)"""
    out = magic.encode() + bytes([8]) + struct.pack(">H", len(entries))
    for _, pixels, _, _ in entries:
        w, h, cov, rgb = signature(pixels)
        out += bytes([w, h]) + bytes(cov[i] << 4 | cov[i + 1] for i in range(0, 64, 2)) + struct.pack(">64H", *rgb)
    out += struct.pack(">H", len(entries))
    for sprite, (item_id, _, slot, name) in enumerate(entries):
        out += struct.pack(">HH", item_id, sprite) + (bytes([SLOTS.index(slot)]) if slot else b"") + text(name) + text(slug(name))
    return gzip.compress(out, mtime=0)

def main():
    drawn = {}
    for name, item_id, slot, shape, colour in ITEMS:
        pixels = [colour + (255,) if shape(x + .5, y + .5) else (0, 0, 0, 0) for y in range(32) for x in range(32)]
        png(os.path.join(HERE, "sprites", slug(name)), pixels)
        drawn[name] = (item_id, pixels, slot, name)
    assets = os.path.join(HERE, "..", "..", "src", "main", "assets", "signatures")
    with open(os.path.join(assets, "equipment.osg"), "wb") as f:
        f.write(table("OSG1", [e for e in drawn.values() if e[2]]))
    with open(os.path.join(assets, "inventory.osi"), "wb") as f:
        f.write(table("OSI1", [(i, p, None, n) for i, p, _, n in (drawn[n] for n in INVENTORY)]))

main()
