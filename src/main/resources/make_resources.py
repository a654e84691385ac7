#!/usr/bin/env python3
"""Writes every resource the game loads, beside this script (src/main/resources).

Standard library only and deterministic: running it again gives the same bytes.

Art is blank (one flat colour, or fully transparent) in GfxUtil.loadImage's packed
form: int32 N (length of the full PNG) + the PNG without its 8-byte signature and its
12-byte IEND chunk, stored under the path without extension.
All multi-byte numbers are big-endian (java.io.DataInputStream).
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
TILE = 22                      # tile size (T101 chunk)
ROWS = 10                      # map height in tiles; floor rows 7..9
FLOOR_ROW = 7                  # New Game enters at tile (-2, 7)
FLOOR, WALL = 1, 2             # map values: strip cell 0 = floor, cell 1 = wall
NUM_AREAS = 53                 # unit.bin layerCount: area ids 0..52 appear in the code


# ---------------------------------------------------------------- writers
def write(rel, data):
    path = os.path.join(HERE, rel.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def short(v):
    return struct.pack('>h', v)


def int32(v):
    return struct.pack('>i', v)


def matrix(rows):
    """GfxUtil.readShortMatrix: short rows, short cols, rows*cols shorts; 0 rows = one short."""
    if not rows:
        return short(0)
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows)
    return short(len(rows)) + short(cols) + b''.join(short(v) for r in rows for v in r)


def jagged(rows):
    """GfxUtil.readJaggedShortMatrix: short rows, then per row short len + len shorts."""
    if not rows:
        return short(0)
    return short(len(rows)) + b''.join(short(len(r)) + b''.join(short(v) for v in r) for r in rows)


# ---------------------------------------------------------------- PNG
def chunk(kind, body):
    return int32(len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)


def png(w, h, colours, cell_w=None, transparent=False):
    """Palette PNG, bit depth 8. colours: list of (r, g, b). With cell_w, pixel column x uses
    palette entry (x // cell_w) (a strip of flat cells); otherwise every pixel is entry 0.
    transparent=True: entry 0 is fully transparent (tRNS)."""
    rows = []
    for _ in range(h):
        if cell_w:
            row = bytes(min(x // cell_w, len(colours) - 1) for x in range(w))
        else:
            row = bytes(w)
        rows.append(b'\x00' + row)
    out = b'\x89PNG\r\n\x1a\n'
    out += chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(bytes(c) for c in colours))
    if transparent:
        out += chunk(b'tRNS', b'\x00')
    out += chunk(b'IDAT', zlib.compress(b''.join(rows), 9))
    out += chunk(b'IEND', b'')
    return out


def packed(png_bytes):
    """GfxUtil.loadImage form: int32 N + png[8:N-12]."""
    assert png_bytes[-12:] == bytes([0, 0, 0, 0, 73, 69, 78, 68, 0xAE, 0x42, 0x60, 0x82])
    return int32(len(png_bytes)) + png_bytes[8:-12]


def image(path, w, h, colour=(128, 128, 128), transparent=False):
    """path as the code names it, e.g. '/logo/sp0.png'; stored without the extension."""
    write(path[:path.rindex('.')], packed(png(w, h, [colour], transparent=transparent)))


# ---------------------------------------------------------------- art
GREY, DARK = (96, 96, 112), (40, 40, 56)


def make_art():
    # Splash logos: SplashScreen.loadLogo loads 0, 3, 4, 5 (sp5 is a sheet, >= 138x47)
    image('/logo/sp0.png', 120, 60, (200, 40, 40))
    image('/logo/sp3.png', 150, 40, (40, 80, 160))
    image('/logo/sp4.png', 150, 60, (60, 120, 60))
    image('/logo/sp5.png', 150, 48, (180, 160, 40))
    # Intro / ending frames /t/t2..t8.
    # t0, t1 are the intro animations' module images (see make_animations).
    image('/t/t2.png', 120, 100, (60, 60, 90))        # sliding image
    image('/t/t3.png', 140, 60, (90, 60, 60))         # HCENTER|BOTTOM image
    image('/t/t4.png', 160, 40, (200, 180, 60))       # logo, two 80-px halves side by side
    image('/t/t5.png', 80, 40, (150, 150, 170))       # cloud
    image('/t/t6.png', 176, 96, (70, 40, 90))         # banner strip, source rows 0..95
    image('/t/t7.png', 176, 110, (20, 30, 70))        # top background
    image('/t/t8.png', 176, 220, (255, 255, 255), transparent=True)  # flash: kept invisible
    # Menu / UI icons /s0..s7
    image('/s0.png', 8, 8, GREY)                      # loaded, never drawn
    image('/s1.png', 120, 72, (60, 70, 120))          # menu button, 2 x 36-px states
    image('/s2.png', 9, 6, (230, 230, 120))           # scroll / "more" arrow
    image('/s3.png', 60, 60, (70, 50, 40))            # slide-in dialog frame
    image('/s4.png', 57, 18, (50, 60, 90))            # soft-key plate
    image('/s5.png', 100, 40, (80, 80, 120))          # volume screen icon
    image('/s6.png', 60, 20, (200, 200, 60))          # level-up popup
    image('/s7.png', 18, 12, (120, 200, 120))         # better/worse arrows, two 9x12 cells
    # HUD /g0..g3 (drawHud)
    image('/g0.png', 96, 6, (200, 30, 30))            # health bar (clipped to 96*hp/maxHp)
    image('/g1.png', 44, 11, (150, 150, 200))         # sub-weapon icons, 11-px cells 1..4
    image('/g2.png', 88, 11, (230, 230, 230))         # level digits 0-9 + minus, 8x11 cells
    image('/g3.png', 44, 6, (100, 160, 255))          # mana digits, 4x6 cells
    # Portraits /p0..p5, /p0_1, /p0_2
    for i, c in enumerate([(60, 90, 200), (180, 120, 60), (120, 60, 160),
                           (60, 150, 120), (160, 60, 60), (90, 90, 90)]):
        image('/p%d.png' % i, 40, 48, c)
    image('/p0_1.png', 40, 48, (70, 110, 220))
    image('/p0_2.png', 40, 48, (80, 130, 240))
    # Items /item/itm0..itm25: ids < 26
    for i in range(26):
        image('/item/itm%d.png' % i, 12, 12, (230, 200, 40) if i in (20, 21) else (80, 200, 220))
    # Area titles /sn0..sn4, game over /lose
    for i in range(5):
        image('/sn%d.png' % i, 96, 20, (40, 40, 40))
    image('/lose.png', 120, 30, (120, 0, 0))


# ---------------------------------------------------------------- animations
# kind name -> (animation index, image id, module w, h, colour, transparent, anchor)
# anchor 'feet': module drawn centred above the sprite point; 'topleft': at the point.
ANIMS = {}


def anim(name, index, image_id, w, h, colour, transparent=False, anchor='feet',
         body=None, attack=None, attack_seqs=(), all_attack=False, death_seqs=()):
    ANIMS[name] = dict(index=index, image=image_id, w=w, h=h, colour=colour,
                       transparent=transparent, anchor=anchor, body=body, attack=attack,
                       attack_seqs=set(attack_seqs), all_attack=all_attack,
                       death_seqs=set(death_seqs))


def define_anims():
    # GameScreen maps the index to the path; image ids must be 0..41.
    # Each kind gets its own image id (= its index where that is <= 41; effect3/effect4 take
    # the never-requested ids 2 and 6), so unloading one kind never blanks another's image.
    anim('t0', 0, 0, 32, 24, (200, 200, 220))                      # intro sprite
    anim('t1', 1, 1, 24, 44, (60, 90, 200))                        # intro hero
    anim('in0', 3, 3, 176, 44, (0, 0, 0), transparent=True, anchor='topleft',
         body=(0, 0, 176, 44))                                     # cgSprite
    anim('in1', 4, 4, 176, 220, (0, 0, 0), transparent=True, anchor='topleft',
         body=(22, 66, 134, 42), attack=(60, 118, 112, 60),
         all_attack=True)                                          # shop panel
    anim('sw0', 5, 5, 12, 12, (240, 240, 160), body=(-5, -11, 10, 10),
         attack=(-6, -12, 12, 12), all_attack=True)                # sub-weapon shots
    anim('p0', 7, 7, 24, 44, (60, 90, 200), body=(-8, -40, 16, 40),
         attack=(8, -36, 28, 20), attack_seqs=range(5, 11))        # player
    anim('p1', 8, 8, 24, 44, (200, 160, 80), body=(-8, -40, 16, 40))  # cutscene figure
    for k in range(11):                                            # en0..en10, ids 9..19
        anim('en%d' % k, 9 + k, 9 + k, 24, 36, (200, 50, 50), body=(-9, -32, 18, 32),
             attack=(6, -28, 20, 16), attack_seqs=(2, 3, 4), death_seqs=DEATH)
    for k in range(6):                                             # boss0..boss5, ids 20..25
        anim('boss%d' % k, 20 + k, 20 + k, 48, 64, (140, 20, 60), body=(-18, -60, 36, 60),
             attack=(14, -50, 20, 30), attack_seqs=(2, 3, 4), death_seqs=DEATH)  # reach short of the sword
    for k in range(13):                                            # jg0..jg12, ids 26..38
        anim('jg%d' % k, 26 + k, 26 + k, 22, 44, (120, 80, 40), body=(-11, -44, 22, 44))
    for k, image_id in enumerate([39, 40, 41, 2, 6]):              # effect0..effect4
        anim('effect%d' % k, 39 + k, image_id, 16, 16, (250, 220, 60), body=(-8, -16, 16, 16))


SEQUENCES = 40     # highest literal sequence index asked for is 23 (playAction 23)
SEQ_LEN = 6        # playFrames(.., frames[k].length - 4, ..) needs length >= 4
IDLE, STRIKE = [0] * SEQ_LEN, [0, 0, 1, 1, 0, 0]
FRAMES = 8         # frame 0 idle, frame 1 strike, 2..7 copies of 0 (setFrame up to 5)
# Dying enemies play 4 (state 4), kind 20 then 10, kind 24 10 (state 90), kind 22 13 (state 48),
# kind 25 17: these show frame 8, whose zero-size body box takes no more blows
# (GameScreen.intersects), so a falling enemy is hit and credited once.
DEATH = (4, 10, 13, 17)


def dat(a):
    """GfxUtil.loadAnimation layout."""
    w, h = a['w'], a['h']
    out = short(1)                               # moduleCount
    out += short(a['image']) + short(0) + short(0) + short(w) + short(h)  # image id, srcX, srcY, w, h
    frames = FRAMES + 1 if a['death_seqs'] else FRAMES
    out += short(frames)
    dx, dy = (-(w // 2), -h) if a['anchor'] == 'feet' else (0, 0)
    for frame in range(frames):
        body = (0, 0, 0, 0) if frame == FRAMES else a['body']
        out += short(1) + short(0) + short(dx) + short(dy) + short(0)  # 1 part: module 0, dx, dy, flags 0
        # box list 1 = body (hit box), list 2 = attack box (strike frame only), list 3 = none;
        # the order Sprite.updateBoxes reads them in (first = body, second = attack)
        lists = [[body] if body else [],
                 [a['attack']] if (frame == 1 and a['attack']) else [], []]
        for boxes in lists:
            out += short(len(boxes)) + b''.join(short(v) for b in boxes for v in b)
    out += short(SEQUENCES) + b'\x00'                   # count + the discarded boolean byte
    for s in range(SEQUENCES):
        seq = [1] * SEQ_LEN if a['all_attack'] else (STRIKE if s in a['attack_seqs'] else IDLE)
        seq = [FRAMES] * SEQ_LEN if s in a['death_seqs'] else seq
        out += short(len(seq)) + b''.join(short(v) for v in seq)
    return out


def make_animations():
    define_anims()
    names = {}
    for name, a in sorted(ANIMS.items(), key=lambda kv: kv[1]['index']):
        write('/ani/%s.dat' % name, dat(a))
        image_id = a['image']
        assert 0 <= image_id <= 41
        assert image_id not in names, (name, image_id)
        names[image_id] = name
        # index < 2 -> /t/t{id}, else /ani/a{id}; alternates /ani/aa{id*10}
        primary = '/t/t%d.png' % image_id if a['index'] < 2 else '/ani/a%d.png' % image_id
        image(primary, a['w'], a['h'], a['colour'], a['transparent'])
        image('/ani/aa%d.png' % (image_id * 10), a['w'], a['h'], a['colour'], a['transparent'])
    # /ani/a17 is also loaded on its own at every area entry: en8's image.
    assert 17 in names


# ---------------------------------------------------------------- text
HELP = [
    "Управление:",
    "4 или влево - идти влево",
    "6 или вправо - идти вправо",
    "2 или вверх - прыжок",
    "8 или вниз - присесть",
    "5 или центр - удар",
    "1/3 - прыжок влево/вправо",
    "7/9 - скольжение (Носки)",
    "# - вторичное оружие",
    "* - сменить вторичное оружие",
    "0 - карта мира",
    "Правый софт - пауза",
    "Левый софт - магазин",
    "В паузе есть инвентарь",
    "В инвентаре: 0 - магазин",
    "Золото идет на покупки",
    "Зелья лечат героя",
    "Убивай врагов",
    "Враги дают опыт",
    "Опыт дает уровень",
    "Уровень дает силу",
    "Порталы ведут дальше",
    "В комнате сохранения",
    "встань в центр",
    "В комнате телепорта",
    "встань в центр",
    "Босс стережет проход",
    "Победи босса",
    "Найди выход",
    "Удачи!",
]
CREDITS = [
    "Игра для телефона",
    "Экран 176x220",
    "Программа:",
    "команда проекта",
    "Графика:",
    "заглушки",
    "Музыка:",
    "заглушки",
    "Спасибо за игру!",
]
STORY = ["Темный замок проснулся.", "Герой идет к его воротам."]
ENDING1 = "Замок пал. Утро пришло."
ENDING2 = ["Герой ушел домой.", "Замок молчит.", "Люди спят спокойно.",
           "Но тьма ждет.", "Конец.", "Спасибо!"]
GAME_OVER = "Игра окончена"
FIRST_SCENE, LAST_SCENE = 42, 143   # every line here starts with a portrait digit


def make_text():
    lines = HELP + CREDITS + STORY + [ENDING1]
    assert len(lines) == 42
    for n in range(FIRST_SCENE, LAST_SCENE + 1):
        # portrait digit (0 hero, 1..4 others) + space + text
        lines.append("%d Реплика %d." % (n % 5, n))
    assert len(lines) == 144
    lines += ENDING2
    assert len(lines) == 150
    lines.append(GAME_OVER)                      # last entry: game over
    body, offsets = b'', []
    for line in lines:
        assert line and line[0] not in '$'
        offsets.append(len(body))
        body += (line + '\n').encode('utf-16-be')
    assert len(lines) <= 255 and max(offsets) <= 32767
    write('/p0_3', body)
    write('/textOffset.bin', bytes([len(lines)]) + b''.join(short(o) for o in offsets))


# ---------------------------------------------------------------- world
# area -> dict(cols, enemies, items, traps, portals, box)  (box = world-map [x, y, w, h])
def world():
    areas = {}

    def portal_left(to, dest_col):
        # type 2 (left), col 1, rows 0..7; arrive facing left (2) at dest_col, row 7
        return [2, 1, 0, 1, FLOOR_ROW + 1, to, 2, dest_col, FLOOR_ROW]

    def portal_right(cols, to):
        # type 5 (right), col cols-2, rows 0..7; arrive facing right (5) at col 2, row 7
        return [5, cols - 2, 0, 1, FLOOR_ROW + 1, to, 5, 2, FLOOR_ROW]

    chain = [(0, 26), (5, 12), (3, 16), (7, 20), (19, 12), (49, 14)]  # 3: teleport arrival (col 5) off its centre
    cols = dict(chain)
    for i, (area, c) in enumerate(chain):
        portals = []
        if i > 0:
            prev = chain[i - 1][0]
            portals.append(portal_left(prev, cols[prev] - 4))
        if i + 1 < len(chain):
            portals.append(portal_right(c, chain[i + 1][0]))
        areas[area] = dict(cols=c, portals=portals, enemies=[], items=[], traps=[])
    # Area 0: enemies en0 (id 0), items, the entrance door (ally trap type 2, jg0).
    areas[0]['enemies'] = [[0, 2, 15, FLOOR_ROW, 0], [0, 2, 20, FLOOR_ROW, 0]]
    areas[0]['items'] = [[13, 0, 8, FLOOR_ROW], [21, 0, 10, FLOOR_ROW], [16, 0, 12, FLOOR_ROW]]
    areas[0]['traps'] = [[2, 5, 0, FLOOR_ROW, 0, 0, 0, 0, 0]]
    # Area 5: save room - a gold pile for the shop.
    areas[5]['items'] = [[21, 0, 3, FLOOR_ROW]]
    # Area 7: boss id 100 -> animation 20 (boss0), kind 20; boss id 102 -> boss2, kind 22 (its
    # death starts slow motion, GameScreen tick 300).
    areas[7]['enemies'] = [[100, 2, 13, FLOOR_ROW, 0], [102, 2, 8, FLOOR_ROW, 0]]
    # world-map boxes (drawPortalScreen: origin (8,15), 5 px per unit)
    boxes = {0: [1, 12, 5, 2], 5: [6, 12, 2, 2], 3: [8, 12, 2, 2], 7: [10, 12, 4, 2],
             19: [14, 12, 2, 2], 49: [16, 12, 3, 2]}
    for a in areas:
        areas[a]['box'] = boxes[a]
    return areas


def map_file(cols, floor=True):
    data = bytearray()
    for r in range(ROWS):
        v = FLOOR if (floor and r >= FLOOR_ROW) else 0
        data += bytes([v]) * cols
    return b'M101' + short(cols) + short(ROWS) + bytes(data) + b'E101'


def mtp_file():
    strip = png(2 * TILE, TILE, [(120, 90, 50), (90, 90, 100)], cell_w=TILE)
    return (b'T101' + short(TILE) + short(TILE) +
            b'P101' + short(1) + short(2) + int32(len(strip)) + strip + b'E101')


def make_world():
    areas = world()
    for area, a in areas.items():
        scene = short(0)            # tile set 0
        scene += short(area)        # map id = area id
        scene += short(0)           # spawn filter: keeps spawns whose column 1 != 100
        scene += matrix(a['portals'])
        scene += b'\x00' + struct.pack('>q', 0)   # no optional block, length 0
        scene += matrix(a['enemies']) + matrix(a['items']) + matrix(a['traps'])
        write('/map/sc%d.bin' % area, scene)
        write('/map/%d.map' % area, map_file(a['cols']))
        write('/map/back/%d.map' % area, map_file(a['cols'], floor=False))
    write('/map/0.mtp', mtp_file())
    write('/map/back/0.mtp', mtp_file())

    flags = [[0, 0, 0, 0, 0] for _ in range(NUM_AREAS)]
    for area, a in areas.items():
        flags[area] = a['box'] + [0]
    unit = short(NUM_AREAS)
    unit += jagged([[FLOOR]] * 8)   # landing tiles per tile set 0..7
    unit += jagged([[WALL]] * 8)    # wall tiles per tile set
    unit += jagged([[]] * 8)        # slope tiles: none (rows stay null)
    unit += matrix(flags)           # areaFlags [x, y, w, h, visited]
    write('/map/unit.bin', unit)

    pro = matrix([[12, 36, 0, 100, 200, 10, 1, 10]])                    # unitStats: player (w, h, state, max hp, max mana, jump speed, gravity, slide step)
    pro += matrix([[30, 2, 0, 30, 6, 1, 10, 0] for _ in range(11)])     # enemyStats: en0..en10
    pro += matrix([[60, 2, 0, 60, 12, 3, 200, 0] for _ in range(6)])   # boss0..boss5 (hp a first-level sword can take)
    pro += matrix([[0, 50, 120, 220, 350, 520, 730, 980, 1270, 1600],  # xp per level
                   [10, 12, 14, 16, 18, 20, 22, 24, 26, 28],           # attack per level
                   [5, 6, 7, 8, 9, 10, 11, 12, 13, 14]])               # defense per level
    pro += jagged([[2 * i for i in range(17)],                          # weapon bonus (id-7 / id-19)
                   [i for i in range(27)],                              # armour bonus (id / id-22)
                   [5] * 32,                                            # skill damage by action
                   [0, 50, 40, 50, 60]])                                # mana cost by secondary weapon (1..4); max mana 200 is adjustMana's cap
    pro += short(4)                                                     # shop tabs
    pro += matrix([[8, 100], [9, 250]])                                 # tab 0 weapons
    pro += matrix([[1, 60], [2, 150]])                                  # tab 1 armour
    pro += matrix([[16, 5], [17, 40]])                                  # tab 2 consumables
    pro += matrix([[34, 1], [35, 1], [36, 1], [37, 1]])                 # tab 3 special offers
    write('/ani/pro_60.bin', pro)


# ---------------------------------------------------------------- music
def vlq(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.append(0x80 | (n & 0x7f))
        n >>= 7
    return bytes(reversed(out))


def midi(program, notes, tempo=500000):
    track = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big')
    track += b'\x00' + bytes([0xC0, program])
    for n in notes:
        track += b'\x00' + bytes([0x90, n, 0x60]) + vlq(96) + bytes([0x80, n, 0x40])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(track)) + track)


def make_music():
    write('/mid/0.mid', midi(0, [60, 64, 67, 72]))
    write('/mid/1.mid', midi(48, [57, 60, 64, 60]))
    write('/mid/2.mid', midi(19, [55, 58, 62, 58]))
    write('/mid/3.mid', midi(30, [52, 55, 52, 51]))


if __name__ == '__main__':
    make_art()
    make_animations()
    make_text()
    make_world()
    make_music()
