#!/usr/bin/env python3
"""Builds the small sample data set that stubs/server.py serves in place of the game's server.

Usage: python3 stubs/make_data.py OUTDIR

Writes, under the names the app asks the server for (shared/notes/formats.md):
  install.xml                 <type name="full"/"min" size=..>: bytes of each install
  install_full.xml            <version>, <total>, one <file name=HASH ver=..> per data file
  install_min.xml             the same for Mes.jarc and Data.jarc only (the rest streams)
  HASH(Mes.jarc)              packed archive: the SCRIPTS' .mes (assembled from stubs/scripts)
  HASH(Data.jarc)             packed archive: the SCRIPTS' .csv (stream lists), 01.bin (rule),
                              an01.anm (anime)
  HASH(<image>.akb/.a16)      direct-mode images of Layer.jarc / LayerH.jarc (placeholders)
  HASH(<sound>.ogg)           direct-mode sounds of Music/Effect/Voice.jarc (WAV PCM tones)
HASH(name) is AppUtils.hashIfEnabled: the lower-cased Shift_JIS bytes of the name, each written
by Integer.toHexString of the signed byte ("Mes.jarc" -> 6d65732e6a617263).

Every data file starts with its version as a big-endian int (the install skips a file on disk
with that version): a packed archive is [version BE32][archive name][count LE32][64-byte
entries][LZ data] (offsets relative to the end of the name), a direct-mode file is
[version BE32][entry name][payload][4 zero bytes]. LZ is stubs/lz.py (the native decoder's format).
"""

import math
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True  # leave no __pycache__ in stubs/

from asm import assemble  # noqa: E402
from lz import compress  # noqa: E402

VERSION = 1
SHARED_BUFFER = 1153433  # GameEngine's buffer: decodedSize + packedSize of an entry must fit
SCRIPTS = ["start", "main", "lib", "sub", "stream", "stream2", "scene"]
MUSIC = {"02.ogg": 262}                          # C4, title music (ConfigMusic's sample)
EFFECT = {"j3se12.ogg": 523, "j3se13bl.ogg": 659}  # C5, E5 (ConfigMusic's samples)
VOICE = {"sys00.ogg": 392}                       # G4 (ConfigMusic's sample)


def hash_name(name):
    """AppUtils.hashIfEnabled with DownloadNameConv on."""
    out = ""
    for b in name.lower().encode("shift_jis"):
        out += "%x" % (b if b < 0x80 else b - 0x100 + (1 << 32))
    return out


# ------------------------------------------------------------------ archives

def packed_archive(arc_name, entries):
    """common/Archive packed mode. entries: list of (name, decoded bytes)."""
    header = VERSION.to_bytes(4, "big") + arc_name.encode("shift_jis")
    assert len(header) == 4 + len(arc_name)
    index, blobs = b"", b""
    base = 4 + 64 * len(entries)  # offsets count from the end of header (the count field)
    for name, data in entries:
        packed = compress(data)
        assert len(data) + len(packed) <= SHARED_BUFFER, name
        key = bytearray(name.upper().encode("shift_jis"))
        n = len(key)
        assert n <= 51, name
        for j in range(n):
            key[j] = (key[j] + (n + 1 - j)) & 0xFF
        entry = bytes([n]) + bytes(key)
        entry += b"\0" * (52 - len(entry))
        entry += struct.pack(">III", len(data), len(packed), base + len(blobs))
        index += entry
        blobs += packed
    return header + len(entries).to_bytes(4, "little") + index + blobs


def direct_file(entry_name, payload):
    """common/Archive direct mode: [4 + len(name) header][payload][4-byte trailer]."""
    head = VERSION.to_bytes(4, "big") + entry_name.encode("shift_jis")
    assert len(head) == 4 + len(entry_name)
    return head + payload + b"\0\0\0\0"


# ------------------------------------------------------------------ images

class Image:
    def __init__(self, w, h, argb=0):
        self.w, self.h = w, h
        self.px = [argb] * (w * h)

    def rect(self, x, y, w, h, argb):
        for yy in range(max(0, y), min(self.h, y + h)):
            row = yy * self.w
            for xx in range(max(0, x), min(self.w, x + w)):
                self.px[row + xx] = argb

    def digits(self, x, y, text, scale, argb):
        for ch in text:
            for r, bits in enumerate(FONT[ch]):
                for c in range(3):
                    if bits >> (2 - c) & 1:
                        self.rect(x + c * scale, y + r * scale, scale, scale, argb)
            x += 4 * scale

    def rows_bottom_up(self, box):
        l, t, r, b = box
        for y in range(b - 1, t - 1, -1):
            yield self.px[y * self.w + l:y * self.w + r]


FONT = {  # 3x5 digits for the placeholders' labels
    "0": (7, 5, 5, 5, 7), "1": (2, 6, 2, 2, 7), "2": (7, 1, 7, 4, 7), "3": (7, 1, 7, 1, 7),
    "4": (5, 5, 7, 1, 1), "5": (7, 4, 7, 1, 7), "6": (7, 4, 7, 5, 7), "7": (7, 1, 1, 1, 1),
    "8": (7, 5, 7, 5, 7), "9": (7, 5, 7, 1, 7), "-": (0, 0, 7, 0, 0),
}


def akb(img, box=None, fill=None, opaque=False):
    """layer/TiledLayerImage: 32-byte LE header, then the LZ pixels of box, bottom row first.
    opaque: 24-bit pixels (flags bit 30, alpha 0xFF in the low byte); fill: flags bit 31, the
    colour outside box."""
    box = box or (0, 0, img.w, img.h)
    flags = 0
    raw = bytearray()
    if opaque:
        flags |= 0x40000000 | 0xFF
        for row in img.rows_bottom_up(box):
            for p in row:
                raw += struct.pack("<I", p)[:3]
    else:
        for row in img.rows_bottom_up(box):
            raw += struct.pack("<%dI" % len(row), *row)
    if fill is not None:
        flags |= 0x80000000
    head = b"AKB " + struct.pack("<hhIIiiii", img.w, img.h, flags, fill or 0, *box)
    return head + compress(bytes(raw))


def a16(img):
    """layer/LzLayerImage (high colour): 16-byte LE header "A16M", width, height, colour stream
    length, alpha stream length; LZ RGB565 rows then LZ alpha rows, bottom row first."""
    colour, alpha = bytearray(), bytearray()
    for row in img.rows_bottom_up((0, 0, img.w, img.h)):
        for p in row:
            r, g, b = p >> 16 & 0xFF, p >> 8 & 0xFF, p & 0xFF
            colour += struct.pack("<H", (r >> 3) << 11 | (g >> 2) << 5 | b >> 3)
            alpha.append(p >> 24 & 0xFF)
    c, a = compress(bytes(colour)), compress(bytes(alpha))
    return struct.pack("<Ihhii", 0x4D363141, img.w, img.h, len(c), len(a)) + c + a


def title_parts():
    """a-title_t_p: the title menu's 323x38 buttons (fade/TitleScreen.drawButton): column 0 holds
    states 0-1, column 323 states 2-3 (pressed / disabled); mode 0 rows 0-5 at y = row*38, mode 1
    rows at 228 + row*38, pressed rows 456 lower; mode 0 row 6 at (0, 912) and (323, 950)."""
    img = Image(646, 988)

    def button(x, y, label, colour):
        img.rect(x, y, 323, 38, colour)
        img.rect(x + 2, y + 2, 319, 34, colour | 0x00303030)
        img.digits(x + 140, y + 9, label, 4, 0xFF000000)

    for mode in (0, 1):
        for row in range(6):
            label = str(mode * 7 + row).rjust(2, "0")
            y = mode * 228 + row * 38
            button(0, y, label, 0xFF204080 + mode * 0x300000)
            button(323, y + 456, label, 0xFFA06020)
    button(0, 912, "06", 0xFF204080)
    button(323, 950, "06", 0xFFA06020)
    return img


def indicator():
    """a-mes_p: the click-wait cursor (fade/Indicator), 26x26 frames: 8 at y 0, 9 at y 26."""
    img = Image(9 * 26, 52)
    for row, count, colour in ((0, 8, 0xFFFFA040), (1, 9, 0xFFFFFFFF)):
        for f in range(count):
            x, y = f * 26, row * 26
            drop = f % 4
            for k in range(8):  # a down-pointing triangle bobbing by frame
                img.rect(x + 5 + k, y + 6 + drop + k, 16 - 2 * k, 1, colour)
    return img


def trial_banner():
    """trial_p: the trial banner (fade/TrialScreen), 180x60 per state, state 2 (pressed) at y 120."""
    img = Image(180, 180)
    for state, colour in ((0, 0xFF308030), (1, 0xFF40A040), (2, 0xFFA0A030)):
        img.rect(0, state * 60, 180, 60, 0xFFFFFFFF)
        img.rect(3, state * 60 + 3, 174, 54, colour)
        img.digits(56, state * 60 + 20, "610", 5, 0xFFFFFFFF)
    return img


def background():
    """bg01: an 800x480 opaque background, sky gradient over a ground band."""
    img = Image(800, 480)
    for y in range(480):
        if y < 330:
            c = 0xFF000000 | (40 + y // 6) << 16 | (90 + y // 5) << 8 | 200
        else:
            c = 0xFF000000 | 70 << 16 | (110 + (y - 330) // 5) << 8 | 60
        img.rect(0, y, 800, 1, c)
    return img


def character():
    """ch01: an 800x480 character layer, transparent outside a figure (flags bit 31, fill 0)."""
    img = Image(800, 480)
    cx = 400
    for y in range(60, 480):
        if y < 180:  # head
            half = int(math.sqrt(max(0, 60 ** 2 - (y - 120) ** 2)))
            c = 0xFFF0C8A0
        else:  # body
            half = 60 + (y - 180) // 3
            c = 0xFF6040A0
        img.rect(cx - half, y, 2 * half, 1, c)
    return img, (cx - 160, 60, cx + 160, 480)


# ------------------------------------------------------------------ sounds, rule

def tone(freq, seconds=0.5, rate=22050):
    """A WAV (PCM 16-bit mono) sine tone with 10 ms fades."""
    n = int(rate * seconds)
    fade = rate // 100
    samples = bytearray()
    for i in range(n):
        env = min(1.0, i / fade, (n - 1 - i) / fade)
        samples += struct.pack("<h", int(12000 * env * math.sin(2 * math.pi * freq * i / rate)))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate * 2, 2, 16)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt
    body += b"data" + struct.pack("<I", len(samples)) + bytes(samples)
    return b"RIFF" + struct.pack("<I", len(body)) + body


def rule_mask():
    """01.bin: an 800x480 rule mask, one byte per pixel, a left-to-right ramp."""
    row = bytes(x * 255 // 799 for x in range(800))
    return row * 480


def anime():
    """an01.anm (common/AnimeBase): in 1280 bytes one int32 LE script offset per cell (x * 32 + y);
    from 1280 the 28-byte commands (kind 0 = copy: from x, y, width, height, to x, y of layer 3
    onto layer 0); then the cells' scripts, opcode bytes with int32 LE operands. Cell (0, 0): 9 n
    runs command n, 2 n waits n ticks (20 ms), 4 ends: red square, wait, green square."""
    commands = [(0, 0, 0, 100, 100, 250, 190), (0, 100, 0, 100, 100, 450, 190)]
    script = struct.pack("<bibibib", 9, 0, 2, 10, 9, 1, 4)
    table = struct.pack("<I", 1280 + 28 * len(commands)) + bytes(1276)
    return table + b"".join(struct.pack("<7i", *c) for c in commands) + script


# ------------------------------------------------------------------ build

def build(out):
    os.makedirs(out, exist_ok=True)
    files = {}  # plain name -> bytes; all hashed on write

    mes, csvs = [], []
    for s in SCRIPTS:
        with open(os.path.join(HERE, "scripts", s + ".txt"), encoding="utf-8") as f:
            code, csv = assemble(f.read(), s + ".txt")
        mes.append((s + ".mes", code))
        csvs.append((s + ".csv", "".join(line + "\r\n" for line in csv).encode("shift_jis")))
    files["Mes.jarc"] = packed_archive("Mes.jarc", mes)
    files["Data.jarc"] = packed_archive("Data.jarc", csvs + [("01.bin", rule_mask()),
                                                            ("an01.anm", anime())])

    char, char_box = character()
    images = [
        ("a-title_t_p", title_parts(), {}),
        ("a-mes_p", indicator(), {}),
        ("trial_p", trial_banner(), {}),
        ("bg01", background(), {"opaque": True}),
        ("ch01", char, {"box": char_box, "fill": 0}),
    ]
    for name, img, opts in images:
        files[name + ".akb"] = direct_file(name + ".akb", akb(img, **opts))
        files[name + ".a16"] = direct_file(name + ".a16", a16(img))
    for table in (MUSIC, EFFECT, VOICE):
        for name, freq in table.items():
            files[name] = direct_file(name, tone(freq))

    sizes = {}
    for name, data in files.items():
        with open(os.path.join(out, hash_name(name)), "wb") as f:
            f.write(data)
        sizes[name] = len(data)

    def install_list(names, what):
        total = sum(sizes[n] for n in names)
        lines = ['<?xml version="1.0" encoding="UTF-8"?>',
                 "<!-- %s (stubs/make_data.py); file names are AppUtils.hashIfEnabled -->" % what,
                 "<install>", "  <version>%d</version>" % VERSION, "  <total>%d</total>" % total]
        for n in names:
            lines.append('  <file name="%s" ver="%d"/>  <!-- %s -->' % (hash_name(n), VERSION, n))
        lines.append("</install>")
        return "\n".join(lines) + "\n", total

    full_names = list(files)
    min_names = ["Mes.jarc", "Data.jarc"]
    full_xml, full_total = install_list(full_names, "full install: every data file")
    min_xml, min_total = install_list(min_names, "minimal install: the rest streams on demand")
    index = "\n".join([
        '<?xml version="1.0" encoding="UTF-8"?>',
        "<!-- install types and their sizes in bytes (stubs/make_data.py) -->",
        "<install>",
        '  <type name="full" size="%d"/>' % full_total,
        '  <type name="min" size="%d"/>' % min_total,
        "</install>", ""])
    for name, text in (("install.xml", index), ("install_full.xml", full_xml),
                       ("install_min.xml", min_xml)):
        with open(os.path.join(out, name), "w", encoding="utf-8") as f:
            f.write(text)
    return files


def main(argv):
    if len(argv) != 2:
        sys.stderr.write("usage: make_data.py OUTDIR\n")
        return 2
    build(argv[1])
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
