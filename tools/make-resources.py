#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, one file per resource id: the level data
(1966109, from the maps and objects in LEVELS below, in the stream that LevelLoader.readLevel
reads), and the blank placeholder art and sound: flat one-colour PNGs at the sizes the drawing
code cuts from, and silent MIDI files."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# id: (width, height, RGBA colour)
IMAGES = {
    327684: (30, 14, (255, 255, 255, 255)),    # soft key label
    1245202: (176, 220, (20, 40, 90, 255)),    # logo, drawn at 0,0
    393221: (120, 60, (200, 200, 200, 255)),   # splash: loading
    458758: (120, 60, (160, 160, 160, 255)),   # splash: start
    524295: (120, 60, (90, 90, 140, 255)),     # splash: over
    589832: (200, 320, (110, 80, 50, 255)),    # tile sheet, codes 0..154
    655369: (404, 31, (240, 150, 40, 255)),    # sprite sheet
    720906: (261, 13, (250, 230, 90, 255)),    # HUD sheet
    851980: (140, 29, (60, 170, 60, 255)),     # snake strip
    786443: (140, 29, (200, 60, 60, 255)),     # shooter strip
    917517: (25, 12, (255, 255, 200, 255)),    # shots
    983054: (60, 13, (140, 70, 170, 255)),     # bat strip
    1048591: (120, 80, (150, 20, 20, 255)),    # boss strip
    1114128: (21, 20, (180, 180, 180, 255)),   # hook
    1179665: (60, 60, (255, 240, 160, 64)),    # glow
}

SOUNDS = [1310739, 1507350, 1703961, 1769498, 1835035, 1900572]


def png(width, height, rgba):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgba) * width
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height))
            + chunk(b'IEND', b''))


def silent_midi():
    # one track that rests for a bar (4 quarter notes at 96 ticks each), then ends
    track = b'\x83\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


# Map characters: tile codes, as PitfallCaves gives them a meaning.
TILES = {
    '#': 0,     # rock (solid)
    '.': 25,    # empty
    '=': 5,     # one-way floor: stands from above, 8 drops through
    'c': 20,    # coin
    'o': 89,    # coin (the other kind)
    'L': 19,    # extra life, taken by standing on it
    'A': 1,     # ammo, taken by standing on it
    '^': 2,     # floor that hurts
    'x': 35,    # deadly floor
    '>': 3,     # ledge to hang from facing right
    '<': 4,     # ledge to hang from facing left
    '|': 7,     # climbable wall
    'S': 18,    # rock that lets shots through to a switch
    '~': 22,    # animated decor
}


def corridor(n):
    rows = ['#' * 20] + ['#' + '.' * 18 + '#'] * 9 + ['#' * 20] * 2
    return rows, [(1, 2, 9), (2, 17, 8, 1, 2, n + 1), (3, 5, 9, (0,))]


LEVELS = [corridor(n) for n in range(16)]


def level_record(rows, objects):
    """One level: size, tiles, 2 unused bytes, the 17 counts, then the object entries."""
    width, height = len(rows[0]), len(rows)
    assert width >= 10 and height >= 12 and all(len(r) == width for r in rows)
    out = struct.pack('>hh', width, height)
    out += bytes(TILES[ch] for row in rows for ch in row)
    out += b'\0\0'
    counts = [sum(1 for o in objects if o[0] == kind) for kind in range(3, 20)]
    out += bytes(counts)
    out += struct.pack('>h', len(objects))
    for kind, *fields in objects:
        out += struct.pack('>hB', 0, kind)
        for f in fields:
            if isinstance(f, list):          # a path: n, then n points x y
                out += bytes([len(f)]) + bytes(v for p in f for v in p)
            elif isinstance(f, tuple):       # a short
                out += struct.pack('>h', f[0])
            else:
                out += bytes([f])
    return out


def level_stream(levels):
    """Header byte (number of levels), an int per level, then the records. readLevel reads the
    int of level j and skips that many bytes from right after it."""
    records = [level_record(rows, objects) for rows, objects in levels]
    table = 1 + 4 * len(records)
    out = bytes([len(records)])
    start = table
    for j, rec in enumerate(records):
        out += struct.pack('>i', start - (1 + 4 * (j + 1)))
        start += len(rec)
    return out + b''.join(records)


def main():
    with open(os.path.join(OUT, '1966109'), 'wb') as f:
        f.write(level_stream(LEVELS))
    for rid, (w, h, rgba) in IMAGES.items():
        with open(os.path.join(OUT, str(rid)), 'wb') as f:
            f.write(png(w, h, rgba))
    for rid in SOUNDS:
        with open(os.path.join(OUT, str(rid)), 'wb') as f:
            f.write(silent_midi())


if __name__ == '__main__':
    main()
