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
    '|': 7,     # climbable wall
}


# Object entries: (kind, fields...), a field being a byte, a (short,) or a path [(x, y), ...];
# positions in tiles, each kind's fields in the order LevelLoader.readLevel reads them.
def start(x, y): return (1, x, y)
def exit_zone(x, y, w, h, next_level): return (2, x, y, w, h, next_level)
def sign(x, y, text): return (3, x, y, (text - 3,))       # shows string text
def rope(x, y, w, nodes, hooked=False): return (4 if hooked else 5, x, y, w, nodes, 0)
def platform(height, moving, path, group): return (6, height, 0 if moving else 1, path, (group,))
def crumbling(x, y, length): return (7, x, y, length, 0)
def block(x, y, w, h, phase): return (8, x, y, w, h, phase)
def wall(x, y, w, h, on, group): return (9, w, y, h, x, 0 if on else 1, (group,))
def vent(x, y, w, h, on, group): return (10, w, x, y, h, 0 if on else 1, (group,))
def switch(x, y, group, mode): return (11, x, y, (group,), mode)
def trigger(x, y, w, h, group, mode): return (12, x, y, w, h, (group,), mode)
def snake(path): return (13, path)
def shooter(path): return (14, path)
def bat(x, y, w, h): return (15, x, y, w, h)
def trap(path): return (16, path)
def fireball(path): return (17, path)
def boss(path): return (18, path)
def light(x, y): return (19, x, y)


def room(width, *rows):
    """A cave of 12 rows, rock above, below and at the sides: rows are the lowest of rows 1 to 10,
    without the side walls; the rows above them are empty."""
    body = ['#' + '.' * (width - 2) + '#'] * (10 - len(rows)) + ['#' + r + '#' for r in rows]
    return ['#' * width] + body + ['#' * width]


# 0: walk right to the exit; the sign opens by itself; coins, a one-way floor above the path
LEVEL_0 = (room(24,
    '..........c.c.........',
    '.........=====........',
    '.....c.c.........o.o..',
    '######################'),
    [start(2, 9), sign(5, 9, 3), light(11, 3), exit_zone(22, 8, 1, 2, 1)])

# 1: grab the ledge (>) to reach the shelf; cross the crumbling bridge over deadly floor; a life
LEVEL_1 = (room(30,
    '.......>#####......#L#######',
    '........#####......#########',
    '........#####......#########',
    '#############xxxxxx#########'),
    [start(2, 9), sign(4, 9, 4), crumbling(14, 7, 6), sign(11, 6, 5), exit_zone(27, 5, 1, 2, 2)])

# 2: swing across the deadly pit on the rope; jump the swinging hook
LEVEL_2 = (room(30,
    '######......######..########',
    '######......######..########',
    '######xxxxxx######xx########'),
    [start(2, 7), sign(4, 7, 6), rope(9, 1, 2, 7), rope(18, 1, 4, 4, hooked=True),
     exit_zone(27, 6, 1, 2, 3)])

# 3: ride the lift to the upper floor; ammo; a snake patrols the way to the exit
LEVEL_3 = (room(30,
    '..........#A################',
    '..........##################',
    '..........##################',
    '..........##################',
    '..........##################',
    '############################'),
    [start(2, 9), sign(5, 9, 7), platform(1, True, [(10, 9), (10, 5)], 9),
     snake([(16, 4), (23, 4)]), exit_zone(27, 3, 1, 2, 4)])

# 4: throw the switch to open the wall; hurting floor on the way
LEVEL_4 = (room(26,
    '........................',
    '########^^##############'),
    [start(2, 9), sign(4, 9, 8), switch(14, 9, 4, 1), wall(17, 8, 1, 2, True, 4),
     exit_zone(23, 8, 1, 2, 5)])

# 5: the trigger zone starts the platform over the deadly pit; a bat beyond it
LEVEL_5 = (room(30,
    '#########......#############',
    '#########......#############',
    '#########xxxxxx#############'),
    [start(2, 7), sign(4, 7, 9), trigger(7, 6, 2, 2, 5, 0), platform(1, False, [(10, 8), (15, 8)], 5),
     bat(18, 4, 6, 4), exit_zone(27, 6, 1, 2, 6)])

# 6: the vent lifts you to the ledge; climb the rough wall (|) to the exit
LEVEL_6 = (room(28,
    '..................|#######',
    '..................|#######',
    '..................|#######',
    '..........################',
    '..........################',
    '..........################',
    '..........################',
    '##########################'),
    [start(2, 9), sign(5, 9, 10), vent(10, 6, 1, 4, True, 6), exit_zone(25, 1, 1, 2, 7)])

# 7: jump across the bobbing blocks over the deadly pit; a shooter guards the exit
LEVEL_7 = (room(30,
    '#######..........###########',
    '#######..........###########',
    '#######xxxxxxxxxx###########'),
    [start(2, 7), sign(4, 7, 11), block(9, 8, 2, 1, 1), block(12, 8, 2, 1, 0), block(15, 8, 2, 1, 1),
     shooter([(20, 7), (25, 7)]), exit_zone(27, 6, 1, 2, 8)])

# 8: a trap hops along the floor; a fireball jumps out of the gap
LEVEL_8 = (room(30,
    '############.###############'),
    [start(2, 9), sign(4, 9, 12), trap([(8, 9), (11, 9)]), fireball([(13, 10)]),
     exit_zone(27, 8, 1, 2, 9)])

# 15: the guardian waits in its pit; strike it (5) from the edge. The exit is sealed in the rock.
LEVEL_15 = (room(30,
    '...............#############',
    '...............#############',
    '...............#############',
    '...............#############',
    '...............#############',
    '...............#############',
    '####LL#A####...#############',
    '############...#############',
    '############...#############',
    '############xxx#############'),
    [start(2, 6), sign(3, 6, 13), boss([(13, 8)]), exit_zone(27, 3, 1, 1, 16)])


def again(level, next_level):
    """The same layout as level, its exit leading to next_level."""
    rows, objects = level
    return rows, [o[:-1] + (next_level,) if o[0] == 2 else o for o in objects]


LEVELS = [LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6, LEVEL_7, LEVEL_8,
          again(LEVEL_3, 10), again(LEVEL_4, 11), again(LEVEL_5, 12), again(LEVEL_6, 13),
          again(LEVEL_7, 14), again(LEVEL_8, 15), LEVEL_15]


def level_record(rows, objects):
    """One level: size, tiles, 2 unused bytes, the 17 counts, then the object entries."""
    width, height = len(rows[0]), len(rows)
    assert width >= 10 and height >= 12 and all(len(r) == width for r in rows), rows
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
