"""LZSS compressor for the engine's packed data (the format read by src/main/jni/ai6and.c).

A stream is a run of groups: one flag byte, then up to 8 items; bit i of the flag byte (LSB first)
is 1 for a literal byte, 0 for a 2-byte back-reference b0 b1 with
distance = 1 + (b0 | (b1 >> 4) << 8) (1..4096 back from the output end) and
length = (b1 & 0x0F) + 3 (3..18), copied byte by byte (it may overlap its own output).
Unused bits of the last flag byte are 0. Greedy matching.
"""

MAX_DIST = 4096
MIN_LEN = 3
MAX_LEN = 18
CHAIN = 64  # candidate positions tried per byte


def compress(data: bytes) -> bytes:
    data = bytes(data)
    n = len(data)
    out = bytearray()
    heads = {}  # 3-byte prefix -> positions where it starts, oldest first
    flag_pos, bit = -1, 8
    i = 0

    def remember(p):
        if p + MIN_LEN <= n:
            heads.setdefault(data[p:p + MIN_LEN], []).append(p)

    while i < n:
        if bit == 8:
            flag_pos, bit = len(out), 0
            out.append(0)
        best_len, best_dist = 0, 0
        if i + MIN_LEN <= n:
            cands = heads.get(data[i:i + MIN_LEN], ())
            limit = min(MAX_LEN, n - i)
            for p in reversed(cands[-CHAIN:]):
                dist = i - p
                if dist > MAX_DIST:
                    break
                k = MIN_LEN
                while k < limit and data[p + k] == data[i + k]:
                    k += 1
                if k > best_len:
                    best_len, best_dist = k, dist
                    if k == limit:
                        break
        if best_len >= MIN_LEN:
            d = best_dist - 1
            out.append(d & 0xFF)
            out.append(((d >> 8) << 4) | (best_len - MIN_LEN))
            for p in range(i, i + best_len):
                remember(p)
            i += best_len
        else:
            out[flag_pos] |= 1 << bit
            out.append(data[i])
            remember(i)
            i += 1
        bit += 1
    return bytes(out)
