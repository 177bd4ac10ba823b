"""Assembler for the engine's script bytecode (.mes entries of Mes.jarc), used by make_data.py.

Turns a listing (stubs/scripts/*.txt) into the decoded .mes bytes that script/ScriptReader and
script/ScriptManager read, plus the lines of the script's .csv stream list (Data.jarc).

.mes layout: int32 LE entry count N, N x int32 LE entry offsets, then the code. Code offsets
(jump targets, entry offsets) count from the code start, (N+1)*4. Inline ints are big-endian,
strings are Shift_JIS ending in a 0 byte.

Listing, one statement per line; ';' starts a comment (outside quotes). Operands are ints
(12, -1, 0x20), "strings" (\\" and \\\\ escapes) or names.
  name:               label (a jump target)
  entry NAME          the next entry-table slot points here (a resume point for savepoint)
  stream TYPE "file"  a line "offset,TYPE,file" of the script's .csv stream list, offset = here
                      (1 music, 3 layer image, 4 effect, 5 voice)
  push 5 | push "s"   32 <i32> | 33 <str> 00      push an int / a text
  run                 18        run a command: pops id, then the command pops sub-code and args
  cmd ID SUB a b ...  macro: push the args in reverse, then SUB, then ID, then run, so the command
                      reads SUB, a, b, ... in the listed order. String args to 15/16/17 (sub 1,
                      5) and 19/1 are added to the stream list with their type.
  jmp L               15 <i32>  jump to label L
  jz L                14 <i32>  pop; jump to L if it is 0
  choice ID L         push ID; 1A <i32>  add choice entry ID to the selected list (FuncSelect 0);
                      its body (text ..., exit) follows and is run to draw it; L labels the code
                      after the body, where the script goes on
  library ID N L      push N; push ID; 16 <i32>  define library ID taking N arguments; its body
                      (ending in libexit) follows; L labels the code after it
  call                17        pop a library id, then its arguments (the last pushed is g[0])
  text "s"            0A <str> 00   draw text at the pen (secondary 46/47) into layer sec[49]
  nl                  1B 00     newline (pen back to sec[42], down by sec[31])
  savepoint NAME      19 <i32>  secondary[48] = entry index of NAME, and arm the interrupt save
  exit                00        end of script
  load.b/.w/.s/.p/.g/.u8/.u16/.u32     02..09  pop index, push bytes/shorts/secondary/primary/
                                               library args/user bytes/user shorts/user ints
  store.b/.w/.s/.p/.g/.u8/.u16/.u32    0C..13  pop index, pop value, store
  add sub mul div mod rand and or bitand bitor lt gt le ge eq ne      34..43
"""

import re

SIMPLE = {
    "exit": 0x00, "libexit": 0x01,
    "load.b": 0x02, "load.w": 0x03, "load.s": 0x04, "load.p": 0x05,
    "load.g": 0x06, "load.u8": 0x07, "load.u16": 0x08, "load.u32": 0x09,
    "store.b": 0x0C, "store.w": 0x0D, "store.s": 0x0E, "store.p": 0x0F,
    "store.g": 0x10, "store.u8": 0x11, "store.u16": 0x12, "store.u32": 0x13,
    "run": 0x18, "call": 0x17,
    "add": 0x34, "sub": 0x35, "mul": 0x36, "div": 0x37, "mod": 0x38, "rand": 0x39,
    "and": 0x3A, "or": 0x3B, "bitand": 0x3C, "bitor": 0x3D,
    "lt": 0x3E, "gt": 0x3F, "le": 0x40, "ge": 0x41, "eq": 0x42, "ne": 0x43,
}
OP_PUSH_INT, OP_PUSH_TEXT, OP_JZ, OP_JMP = 0x32, 0x33, 0x14, 0x15
OP_CHOICE, OP_LIBRARY = 0x1A, 0x16
OP_TEXT, OP_SAVEPOINT, OP_ESCAPE = 0x0A, 0x19, 0x1B
TEXT_MAX = 0x103  # ScriptManager.textBuf holds 0x104 bytes with the terminator

# (command id, sub-code) whose first argument names a file -> stream-list type
STREAM_TYPES = {(15, 1): 1, (15, 5): 1, (16, 1): 4, (16, 5): 4, (17, 1): 5, (17, 5): 5, (19, 1): 3}

TOKEN = re.compile(r'\s*(?:"((?:[^"\\]|\\.)*)"|([^\s";]+))')


class AsmError(Exception):
    pass


def sjis(s):
    b = s.encode("shift_jis")
    if len(b) > TEXT_MAX:
        raise AsmError("text longer than %d bytes: %r" % (TEXT_MAX, s))
    return b + b"\0"


def parse_line(line):
    """Returns the operands of a line: ints, ('str', s) or names; None for an empty line."""
    out, pos = [], 0
    while pos < len(line):
        rest = line[pos:].lstrip()
        if not rest or rest.startswith(";"):
            break
        m = TOKEN.match(line, pos)
        if not m:
            raise AsmError("bad token at %r" % line[pos:])
        pos = m.end()
        if m.group(1) is not None:
            out.append(("str", re.sub(r"\\(.)", r"\1", m.group(1))))
        else:
            word = m.group(2)
            try:
                out.append(int(word, 0))
            except ValueError:
                out.append(word)
    return out or None


def push(arg):
    if isinstance(arg, int):
        return [("raw", bytes([OP_PUSH_INT]) + (arg & 0xFFFFFFFF).to_bytes(4, "big"))]
    if isinstance(arg, tuple):
        return [("raw", bytes([OP_PUSH_TEXT]) + sjis(arg[1]))]
    raise AsmError("push needs an int or a string, got %r" % (arg,))


def assemble(source, name="listing"):
    """Returns (mes_bytes, csv_lines) for the listing text."""
    items = []      # ("raw", bytes) | ("ref", opcode, label) | ("entryref", label)
    labels, entries, streams = {}, [], []
    size = 0

    def emit(parts):
        nonlocal size
        for p in parts:
            items.append(p)
            size += len(p[1]) if p[0] == "raw" else 5

    for lineno, line in enumerate(source.splitlines(), 1):
        try:
            ops = parse_line(line)
            if ops is None:
                continue
            head, args = ops[0], ops[1:]
            if isinstance(head, str) and head.endswith(":") and not args:
                if head[:-1] in labels:
                    raise AsmError("label %s defined twice" % head[:-1])
                labels[head[:-1]] = size
            elif head == "entry":
                entries.append((args[0], size))
                labels.setdefault(args[0], size)
            elif head == "stream":
                streams.append((size, args[0], args[1][1]))
            elif head == "push":
                (arg,) = args
                emit(push(arg))
            elif head == "cmd":
                cid, sub, rest = args[0], args[1], args[2:]
                kind = STREAM_TYPES.get((cid, sub))
                if kind and rest and isinstance(rest[0], tuple):
                    streams.append((size, kind, rest[0][1]))
                for a in reversed(rest):
                    emit(push(a))
                emit(push(sub) + push(cid) + [("raw", bytes([SIMPLE["run"]]))])
            elif head in ("jmp", "jz"):
                (target,) = args
                emit([("ref", OP_JMP if head == "jmp" else OP_JZ, target)])
            elif head == "choice":
                cid, target = args
                emit(push(cid) + [("ref", OP_CHOICE, target)])
            elif head == "library":
                lid, nargs, target = args
                emit(push(nargs) + push(lid) + [("ref", OP_LIBRARY, target)])
            elif head == "savepoint":
                (target,) = args
                emit([("entryref", OP_SAVEPOINT, target)])
            elif head == "text":
                (arg,) = args
                emit([("raw", bytes([OP_TEXT]) + sjis(arg[1]))])
            elif head == "nl":
                emit([("raw", bytes([OP_ESCAPE, 0]))])
            elif head in SIMPLE and not args:
                emit([("raw", bytes([SIMPLE[head]]))])
            else:
                raise AsmError("unknown statement %r" % (ops,))
        except (AsmError, ValueError, IndexError, TypeError) as e:
            raise AsmError("%s:%d: %s" % (name, lineno, e)) from None

    entry_index = {n: i for i, (n, _) in enumerate(entries)}
    code = bytearray()
    for item in items:
        if item[0] == "raw":
            code += item[1]
            continue
        kind, op, target = item
        if kind == "ref":
            if target not in labels:
                raise AsmError("%s: undefined label %s" % (name, target))
            value = labels[target]
        else:
            if target not in entry_index:
                raise AsmError("%s: undefined entry %s" % (name, target))
            value = entry_index[target]
        code += bytes([op]) + value.to_bytes(4, "big")

    head = len(entries).to_bytes(4, "little")
    for _, off in entries:
        head += off.to_bytes(4, "little")
    csv = ["%d,%d,%s" % s for s in streams]
    return bytes(head + code), csv
