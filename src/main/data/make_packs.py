#!/usr/bin/env python3
"""Writes src/main/resources/s0.pak, i0.pak and p0.pak from sprites.txt and planes.txt, t0.pak
from tiles.txt, l0.pak from levels.txt, and the silent placeholder sound.mid that every sound plays.

A pack is a u16 entry count, the u32 length of each entry, then the entries; little-endian.
Entry n of s0/i0 is sprite n (zero length when sprites.txt does not define it), laid out as
Sprite.load and Sprite.loadImages read it. Entry n of p0 is plane n, as GameView.loadPlaneStats
reads it.
Entry n of t0 is tile set n, as GameView.cacheTiles reads it: u8 palette count, u16 palette size,
the palettes (each one whole PLTE chunk), a 33-byte PNG head (signature and IHDR of a 12x12
8-bit indexed image), the IEND chunk, u8 tile count, then per tile a u16 length and its IDAT
chunk. The game puts head + palette + IDAT + IEND together into one PNG per tile.
Level L of l0 is three entries: 3L the map (loadLevel: 4 spare bytes, spare, mode, time/15,
tile set, palette, loop rows, 1 layer: 0, u16 width, u16 height, 2 spare, one tile byte a cell),
3L+1 the tile attributes (loadCellAttributes: 4 spare bytes, then type << 5 for each tile of the
set), 3L+2 the objects and triggers (cacheLevelTiles and spawnObjects: 4 spare bytes, repeat x,
repeat y, u8 object count, the objects, s8 trigger count, the triggers); levels.txt tells more.
Run: python3 src/main/data/make_packs.py
"""
import binascii
import os
import struct
import sys
import zlib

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
            if 'like' in opts:
                like = sprites[int(opts['like'])]
                sprite['frames'] = dict((f, dict(v)) for f, v in like['frames'].items())
                sprite['anims'] = dict(like['anims'])
        elif key == 'anim':
            subs = [[int(v) for v in s.split('/')] + [0, 0, 0] for s in args[1:]]
            first, last = (int(v) for v in (args[0].split('-') * 2)[:2])
            for a in range(first, last + 1):
                sprite['anims'][a] = [s[:5] for s in subs]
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
    images = struct.pack('<B', palettes)
    for p in range(palettes):
        images += b''.join(struct.pack('<I', frame['colours'][min(p, len(frame['colours']) - 1)]) for frame in frames)
    return s, images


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


def fail(message):
    raise ValueError(message)


def line_error(number, e):
    sys.exit('levels.txt line %d: %s%s' % (number, 'missing ' if isinstance(e, KeyError) else '', e))


def read_tiles():
    sets = {}
    for line in open(os.path.join(HERE, 'tiles.txt')):
        words = line.split('#')[0].split()
        if words and words[0] == 'tileset':
            tiles = sets[int(words[1])] = []
        elif words:
            index, name, kind, colours = int(words[0]), words[1], int(words[2]), [bytes.fromhex(c) for c in words[3:]]
            if index != len(tiles) or kind not in range(4) or not colours or any(len(c) != 3 for c in colours):
                sys.exit('tiles.txt: bad tile line: ' + line.strip())
            tiles.append((name, kind, colours))
    for n, tiles in sets.items():
        if len({len(c) for _, _, c in tiles}) != 1 or tiles[-1][1] == 3 or len(tiles) > 255:
            sys.exit('tiles.txt: set %d needs one colour count on all tiles, no type 3 last, under 256 tiles' % n)
    if sorted(sets) != list(range(len(sets))):
        sys.exit('tiles.txt: tile sets must be numbered 0, 1, 2 ...')
    return [sets[n] for n in range(len(sets))]


def png_chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', binascii.crc32(kind + data))


def tile_entry(tiles):
    # Tile i is a 12x12 square of palette index i; each palette is one complete PLTE chunk.
    palettes = [png_chunk(b'PLTE', b''.join(c[p] for _, _, c in tiles)) for p in range(len(tiles[0][2]))]
    s = struct.pack('<BH', len(palettes), len(palettes[0])) + b''.join(palettes)
    s += b'\x89PNG\r\n\x1a\n' + png_chunk(b'IHDR', struct.pack('>IIBBBBB', 12, 12, 8, 3, 0, 0, 0))
    s += png_chunk(b'IEND', b'') + struct.pack('<B', len(tiles))
    for i in range(len(tiles)):
        idat = png_chunk(b'IDAT', zlib.compress((b'\0' + bytes([i]) * 12) * 12, 9))
        s += struct.pack('<H', len(idat)) + idat
    return s


KINDS = {0, 1, 2, 3, 6, 7, 11, 12, 14, 15, 16, 17, 18, 20, 21, 22, 23, 24, 25, 26}
AREAS = {101, 102, 103, 104, 106, 107, 108, 109, 116, 120}
# keyword: (fixed type or None when the type is the first number, payload after x y)
SHAPES = {'player': (0, ''), 'enemy': (None, ''), 'prop': (None, ''), 'area': (None, 'HH'),
          'countdown': (117, 'HHBBB'), 'bosswave': (118, 'HHH'), 'host': (119, 'HH'), 'lock': (121, 'HHBH')}
PATH_SUBTYPES = {1, 5, 8, 14, 18, 19, 20, 29}
OPTIONS = {'level': {'mode', 'time', 'tiles', 'palette', 'loop', 'width', 'repeat'},
           'trigger': {'A', 'B', 'p4', 'p5', 'p6', 'path', 'act'}}
OBJECT_OPTIONS = {'anim', 'kind', 'layer', 'sub', 'hp', 'reward', 'speed', 'group', 'children', 'start', 'host',
                  'path', 'heading', 'byte'}


def encode_object(words, opts, labels):
    def ref(name):
        if name.startswith('@') and name[1:] not in labels:
            fail('label %s is not defined' % name)
        return labels[name[1:]] if name.startswith('@') else int(name)
    shape = SHAPES.get(words[0]) or fail('unknown line ' + words[0])
    nums = [int(v) for v in words[1:]]
    otype = shape[0] if shape[0] is not None else nums.pop(0)
    if (words[0] == 'enemy') != (otype in (50, 51, 55, 56)) or (words[0] == 'area') != (otype in AREAS) \
            or words[0] == 'prop' and (otype == 0 or 117 <= otype <= 121):
        fail('type %d does not fit %s' % (otype, words[0]))
    s = struct.pack('<Bhh', otype, nums[0], nums[1]) + struct.pack('<' + shape[1], *nums[2:])
    if not 100 <= otype <= 121:
        if int(opts.get('kind', 0)) not in KINDS:
            fail('kind %s has no sprite in GameView.kindSprites' % opts['kind'])
        s += struct.pack('<BBBB', int(opts.get('anim', 0)), int(opts.get('kind', 0)), 0, int(opts.get('layer', 20)))
    if otype in (50, 51, 55, 56):
        sub = int(opts['sub'])
        s += struct.pack('<BHBB', sub, int(opts.get('hp', 1)), int(opts.get('reward', 0)), int(opts.get('speed', 0)))
        if otype in (55, 56):
            if opts['group'].count(',') != 2:
                fail('group= takes SIZE,DELAY,LEADER')
            size, delay, leader = opts['group'].split(',')
            s += struct.pack('<BBH', int(size), int(delay), ref(leader))
        if sub in PATH_SUBTYPES:
            if sub in (8, 29):
                s += struct.pack('<B', int(opts.get('children', 0)))
            if sub in (5, 8, 19, 29):
                host = ref(opts.get('host', '0'))
                if 'host' in opts and not host:
                    fail('host= cannot be object 0 (0 means no host)')
                s += struct.pack('<BH', int(opts.get('start', 0)), host)
            points = [[int(v) for v in p.split(',')] for p in opts['path'].split(';')] if 'path' in opts else []
            s += struct.pack('<HB', 0, len(points)) + b''.join(struct.pack('<HHB', *p) for p in points)
        elif sub == 0:
            s += struct.pack('<H', int(opts.get('heading', 0)))
        elif sub in (6, 22, 24, 26, 27):
            s += struct.pack('<B', int(opts.get('byte', 0)))
    return s


def actor_count(words, opts):
    """The actors an object record makes when the level starts, the first being the object itself:
    the player adds its lock-on mark, two wingmen and the runway, an enemy its guns."""
    if words[0] == 'player':
        return 5
    sub = int(opts.get('sub', -1)) if words[0] == 'enemy' else -1
    return 1 + (int(opts.get('children', 0)) if sub in (8, 29) else 2 if sub == 9 else
                1 if sub in (4, 5, 19, 22, 26) else 0)


def most_live_enemies(level):
    """The most kind-50 enemies, guns counted, that the level could hold at once if the plane shot
    none, and the top row of the view then. Every enemy is made when the level starts and lives
    until it falls below the view (23 rows, and 2 more while it is partly in it), or to the end in
    free flight (mode 1) or when it keeps up with the view or may fly up. A group's enemies live
    from when its host comes into view until the group's row falls below it, a boss wave's three
    from when it comes into view to the end."""
    rows, spans = len(level['rows']), []  # (count, lowest view top, highest view top) it lives at
    for _, words, opts in level['objects']:
        if words[0] == 'bosswave':
            spans.append((3, -1, int(words[2]) + int(words[4])))
        elif words[0] == 'enemy':
            up = 'path' in opts or int(opts.get('heading', 90)) % 360 > 180
            paced = level['mode'] == 1 or int(opts['sub']) in (12, 13, 15, 23, 25, 28) or up
            count, fired = actor_count(words, opts), rows
            if 'group' in opts:
                count, _, leader = opts['group'].split(',')
                host = level['objects'][level['labels'][leader[1:]] if leader[0] == '@' else int(leader)][1]
                fired = int(host[2]) + int(host[4]) if host[0] == 'host' else rows
            spans.append((int(count), -1 if paced else int(words[3]) - 25, fired))
    return max((sum(c for c, low, high in spans if low <= top <= high), top) for top in range(rows + 1))


def encode_trigger(nums, opts, serials):
    def value(v):
        if v.startswith('@') and v[1:] not in serials:
            fail('label %s is not defined' % v)
        return serials[v[1:]] if v.startswith('@') else int(v)
    s = struct.pack('<BHHHHhhBBB', *nums[:5], *(value(opts.get(k, '0')) for k in ('A', 'B', 'p4', 'p5', 'p6')))
    points = [[int(v) for v in p.split(',')] for p in opts['path'].split(';')] if 'path' in opts else []
    s += struct.pack('<B', len(points)) + b''.join(struct.pack('<hhB', x, y, 0) for x, y in points)
    actions = opts['act'].split(',') if 'act' in opts else []
    s += struct.pack('<B', len(actions))
    for action in actions:
        head, *args = action.split(':')
        kind, tick = (int(v) for v in head.split('@'))
        extra = 2 if kind == 10 else 0 if kind in (6, 8) else 4 if kind <= 9 else fail('action type %d' % kind)
        if len(args) > extra or kind == 10 and len(args) != 2:
            fail('action %s: type %d takes %d values' % (action, kind, extra))
        s += struct.pack('<Bh' + 'h' * extra, kind, tick, *[value(v) for v in args + ['0'] * (extra - len(args))])
    return s


def level_entries(tilesets):
    legend, levels, level = {}, {}, None
    for number, line in enumerate(open(os.path.join(HERE, 'levels.txt')), 1):
        words = line.split('#')[0].split()
        if not words:
            continue
        try:
            label = words.pop(0)[1:] if words[0].startswith('@') else None
            map_line = words[0] in ('char', 'rows')
            opts = {} if map_line else dict(w.split('=', 1) for w in words if '=' in w)
            words = words if map_line else [w for w in words if '=' not in w]
            if set(opts) - OPTIONS.get(words[0], OBJECT_OPTIONS):
                fail('unknown option ' + ' '.join(set(opts) - OPTIONS.get(words[0], OBJECT_OPTIONS)))
            if words[0] == 'char':
                legend[words[1]] = int(words[2])
            elif words[0] == 'level':
                level = levels[int(words[1])] = {k: int(v) for k, v in opts.items()}
                if OPTIONS['level'] - {'repeat'} - set(level) or level['tiles'] >= len(tilesets) \
                        or not 1 <= level.setdefault('repeat', 1) <= 255:
                    fail('a level needs mode, time, tiles (a set in tiles.txt), palette, loop, width and repeat 1-255')
                level['head'] = struct.pack('<4x6BBBH', 0, level['mode'], level['time'], level['tiles'],
                                            level['palette'], level['loop'], 1, 0, level['width'])
                level.update(rows=[], objects=[], triggers=[], labels={})
            elif words[0] == 'rows':
                if len(words[2]) != level['width'] or set(words[2]) - set(legend):
                    fail('row is not %d known map characters' % level['width'])
                level['rows'] += [words[2]] * int(words[1])
            elif words[0] == 'trigger':
                level['triggers'].append((number, [int(v) for v in words[1:]], opts, label))
            else:
                if label:
                    level['labels'][label] = len(level['objects'])
                level['objects'].append((number, words, opts))
        except (ValueError, KeyError, IndexError, TypeError, struct.error) as e:
            line_error(number, e)
    entries = []
    for n in range(10):
        level = levels.get(n) or sys.exit('levels.txt: level %d is missing' % n)
        tiles = tilesets[level['tiles']]
        cells = [legend[c] for row in level['rows'] for c in row]
        used = set(cells)
        if level['width'] < 21 or len(level['rows']) < 24 or max(used) >= len(tiles) or \
                any(tiles[t][1] == 3 and t + 1 not in used for t in used):
            sys.exit('levels.txt: level %d needs 21+ columns, 24+ rows, tiles of its set and, for every'
                     ' animated tile t, t+1 in the map too' % n)
        entries.append(level['head'] + struct.pack('<H2x', len(level['rows'])) + bytes(cells))
        entries.append(b'\0' * 4 + bytes(kind << 5 for _, kind, _ in tiles))
        objects, triggers, serials, serial = b'', b'', {}, 0
        for number, words, opts in level['objects']:
            try:
                objects += encode_object(words, opts, level['labels'])
            except (ValueError, KeyError, IndexError, TypeError, struct.error) as e:
                line_error(number, e)
            serials.update((k, serial) for k, i in level['labels'].items() if level['objects'][i][0] == number)
            serial += actor_count(words, opts)
        serials.update((label, serial + i) for i, (_, _, _, label) in enumerate(level['triggers']) if label)
        for number, nums, opts, label in level['triggers']:
            try:
                triggers += encode_trigger(nums, opts, serials)
            except (ValueError, KeyError, IndexError, TypeError, struct.error) as e:
                line_error(number, e)
        if len(level['objects']) > 255 or len(level['triggers']) > 127:
            sys.exit('levels.txt: level %d has over 255 objects or 127 triggers' % n)
        live, top = most_live_enemies(level)
        if live > 50:
            sys.exit('levels.txt: level %d could hold %d live enemies at once (view top at row %d); the'
                     ' game holds 50' % (n, live, top))
        entries.append(struct.pack('<4xBBB', 1, level['repeat'], len(level['objects'])) + objects +
                       struct.pack('<b', len(level['triggers'])) + triggers)
    return entries


sprites = read_sprites()
pairs = [sprite_entries(sprites[n]) if n in sprites else (b'', b'') for n in range(SPRITES)]
write_pack('s0.pak', [s for s, images in pairs])
write_pack('i0.pak', [images for s, images in pairs])
write_pack('p0.pak', plane_entries())
tilesets = read_tiles()
write_pack('t0.pak', [tile_entry(tiles) for tiles in tilesets])
write_pack('l0.pak', level_entries(tilesets))
# A MIDI file whose one track ends at once: the silent placeholder of every sound.
track = b'\x00\xff\x2f\x00'
with open(os.path.join(OUT, 'sound.mid'), 'wb') as out:
    out.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)
