#!/usr/bin/env python3
"""Writes src/main/resources/s0.pak, i0.pak and p0.pak from sprites.txt and planes.txt, and the
silent placeholder sound.mid that every sound plays.

A pack is a u16 entry count, the u32 length of each entry, then the entries; little-endian.
Entry n of s0/i0 is sprite n (zero length when sprites.txt does not define it), laid out as
Sprite.load and Sprite.loadImages read it. Entry n of p0 is plane n, as GameView.loadPlaneStats
reads it. Run: python3 src/main/data/make_packs.py
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')
SPRITES = 62


def read_sprites():
    sprites, sprite = {}, None
    for line in open(os.path.join(HERE, 'sprites.txt')):
        words = line.split('#')[0].split()
        if not words:
            continue
        key, args = words[0], words[1:]
        if key == 'sprite':
            opts = dict(a.split('=') for a in args[1:])
            sprite = sprites[int(args[0])] = {'flags': int(opts.get('flags', 0)), 'loop': int(opts.get('loop', 0)),
                                               'frames': {}, 'anims': {}}
        elif key == 'anim':
            subs = [[int(v) for v in s.split('/')] + [0, 0, 0] for s in args[1:]]
            sprite['anims'][int(args[0])] = [s[:5] for s in subs]
        elif key in ('mirror', 'part', 'point'):
            frame = sprite['frames'][int(args[0])]
            values = [int(v) for v in args[1:]]
            if key == 'mirror':
                frame['mirror'] = values
            elif key == 'part':
                frame['parts'].append(values)
            else:
                frame['points'].append([values[2] if len(values) > 2 else 0] + values[:2])
        else:
            first, last = (int(v) for v in (key.split('-') * 2)[:2])
            w, h, left, top = (int(v) for v in args[:4])
            colours = [int(c, 16) | (0xFF000000 if len(c) == 6 else 0) for c in args[4:]]
            for f in range(first, last + 1):
                sprite['frames'][f] = {'size': [w, h, left, top], 'mirror': [left, top], 'parts': [],
                                       'points': [], 'colours': colours}
    return sprites


def sprite_entries(sprite):
    blank = {'size': [1, 1, 0, 0], 'mirror': [0, 0], 'parts': [], 'points': [], 'colours': [0]}
    frames = [sprite['frames'].get(f, blank) for f in range(max(sprite['frames']) + 1)]
    s = struct.pack('<HBH', sprite['flags'], sprite['loop'], len(frames))
    for frame in frames:
        s += struct.pack('<6h', *(frame['size'] + frame['mirror']))
        s += struct.pack('<B', len(frame['parts'])) + b''.join(struct.pack('<5h', *p) for p in frame['parts'])
        s += struct.pack('<B', len(frame['points'])) + b''.join(struct.pack('<3h', *p) for p in frame['points'])
    anims = [sprite['anims'].get(a, []) for a in range(max(sprite['anims'], default=-1) + 1)]
    s += struct.pack('<H', len(anims))
    for anim in anims:
        s += struct.pack('<B', len(anim))
        s += b''.join(struct.pack('<hbbbh', f, flips, dx, dy, d) for f, d, flips, dx, dy in anim)
    palettes = max(len(frame['colours']) for frame in frames)
    i = struct.pack('<B', palettes)
    for p in range(palettes):
        i += b''.join(struct.pack('<I', frame['colours'][min(p, len(frame['colours']) - 1)]) for frame in frames)
    return s, i


def plane_entries():
    entries = []
    for line in open(os.path.join(HERE, 'planes.txt')):
        words = line.split('#')[0].replace('|', ' ').split()
        if words:
            values = [int(v) for v in words]
            entry = struct.pack('<B', values[0])
            for level in range(3):
                row = values[1 + 7 * level:8 + 7 * level]
                entry += struct.pack('<6Bi', *row)
            entries.append(entry)
    return entries


def write_pack(name, entries):
    with open(os.path.join(OUT, name), 'wb') as out:
        out.write(struct.pack('<H', len(entries)) + b''.join(struct.pack('<I', len(e)) for e in entries))
        out.write(b''.join(entries))


sprites = read_sprites()
pairs = [sprite_entries(sprites[n]) if n in sprites else (b'', b'') for n in range(SPRITES)]
write_pack('s0.pak', [s for s, i in pairs])
write_pack('i0.pak', [i for s, i in pairs])
write_pack('p0.pak', plane_entries())
# A MIDI file whose one track ends at once: the silent placeholder of every sound.
track = b'\x00\xff\x2f\x00'
with open(os.path.join(OUT, 'sound.mid'), 'wb') as out:
    out.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)
