#!/usr/bin/env python3
"""Writes every resource the game loads, beside this script (src/main/resources).

Standard library only and deterministic: running it again gives the same bytes.
Layouts and the code lines they rest on: /work/tools/resources-notes.md.

Art is blank (one flat colour, or fully transparent) in GfxUtil.loadImage's packed
form: int32 N (length of the full PNG) + the PNG without its 8-byte signature and its
12-byte IEND chunk, stored under the path without extension (GfxUtil.java:33-63).
All multi-byte numbers are big-endian (java.io.DataInputStream).
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
TILE = 22                      # tile size (GameScreen.3:262-263; T101 chunk)
ROWS = 10                      # map height in tiles; floor rows 7..9
FLOOR_ROW = 7                  # New Game enters at tile (-2, 7) (GameScreen.4:425)
FLOOR, WALL = 1, 2             # map values: strip cell 0 = floor, cell 1 = wall
NUM_AREAS = 53                 # unit.bin layerCount: area ids 0..52 appear in the code


# ---------------------------------------------------------------- writers
def write(rel, data):
    path = os.path.join(HERE, rel.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def S(v):
    return struct.pack('>h', v)


def I32(v):
    return struct.pack('>i', v)


def M(rows):
    """GfxUtil.readShortMatrix: short rows, short cols, rows*cols shorts; 0 rows = one short."""
    if not rows:
        return S(0)
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows)
    return S(len(rows)) + S(cols) + b''.join(S(v) for r in rows for v in r)


def J(rows):
    """GfxUtil.readJaggedShortMatrix: short rows, then per row short len + len shorts."""
    if not rows:
        return S(0)
    return S(len(rows)) + b''.join(S(len(r)) + b''.join(S(v) for v in r) for r in rows)


# ---------------------------------------------------------------- PNG
def chunk(kind, body):
    return I32(len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)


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
    raw = b''.join(rows)
    out = b'\x89PNG\r\n\x1a\n'
    out += chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(bytes(c) for c in colours))
    if transparent:
        out += chunk(b'tRNS', b'\x00')
    out += chunk(b'IDAT', zlib.compress(raw, 9))
    out += chunk(b'IEND', b'')
    return out


def packed(png_bytes):
    """GfxUtil.loadImage form: int32 N + png[8:N-12]."""
    assert png_bytes[-12:] == bytes([0, 0, 0, 0, 73, 69, 78, 68, 0xAE, 0x42, 0x60, 0x82])
    return I32(len(png_bytes)) + png_bytes[8:-12]


def image(path, w, h, colour=(128, 128, 128), transparent=False):
    """path as the code names it, e.g. '/logo/sp0.png'; stored without the extension."""
    key = path[:path.rindex('.')]
    write(key, packed(png(w, h, [colour], transparent=transparent)))


# ---------------------------------------------------------------- art
GREY, DARK = (96, 96, 112), (40, 40, 56)


def make_art():
    # Splash logos: SplashScreen.java:35 loads 0, 3, 4, 5 (sp5 is a sheet, >= 138x47)
    image('/logo/sp0.png', 120, 60, (200, 40, 40))
    image('/logo/sp3.png', 150, 40, (40, 80, 160))
    image('/logo/sp4.png', 150, 60, (60, 120, 60))
    image('/logo/sp5.png', 150, 48, (180, 160, 40))
    # Intro / ending frames /t/t2..t8 (GameScreen.17:115, 4:467; drawn 3:485-584, 5:287-355).
    # t0, t1 are the intro animations' module images (see make_animations).
    image('/t/t2.png', 120, 100, (60, 60, 90))        # sliding image
    image('/t/t3.png', 140, 60, (90, 60, 60))         # HCENTER|BOTTOM image
    image('/t/t4.png', 160, 40, (200, 180, 60))       # logo, two 80-px halves side by side
    image('/t/t5.png', 80, 40, (150, 150, 170))       # cloud
    image('/t/t6.png', 176, 96, (70, 40, 90))         # banner strip, source rows 0..95
    image('/t/t7.png', 176, 110, (20, 30, 70))        # top background
    image('/t/t8.png', 176, 220, (255, 255, 255), transparent=True)  # flash: kept invisible
    # Menu / UI icons /s0..s7 (GameScreen.3:409, 17:118)
    image('/s0.png', 8, 8, GREY)                      # loaded, never drawn
    image('/s1.png', 120, 72, (60, 70, 120))          # menu button, 2 x 36-px states
    image('/s2.png', 9, 6, (230, 230, 120))           # scroll / "more" arrow
    image('/s3.png', 60, 60, (70, 50, 40))            # slide-in dialog frame
    image('/s4.png', 57, 18, (50, 60, 90))            # soft-key plate
    image('/s5.png', 100, 40, (80, 80, 120))          # volume screen icon
    image('/s6.png', 60, 20, (200, 200, 60))          # level-up popup
    image('/s7.png', 18, 12, (120, 200, 120))         # better/worse arrows, two 9x12 cells
    # HUD /g0..g3 (GameScreen.14:726; drawHud 6:93-214)
    image('/g0.png', 96, 6, (200, 30, 30))            # health bar (clipped to 96*hp/maxHp)
    image('/g1.png', 44, 11, (150, 150, 200))         # sub-weapon icons, 11-px cells 1..4
    image('/g2.png', 88, 11, (230, 230, 230))         # level digits 0-9 + minus, 8x11 cells
    image('/g3.png', 44, 6, (100, 160, 255))          # mana digits, 4x6 cells
    # Portraits /p0..p5 (14:732), /p0_1, /p0_2 (4:390, 9:670)
    for i, c in enumerate([(60, 90, 200), (180, 120, 60), (120, 60, 160),
                           (60, 150, 120), (160, 60, 60), (90, 90, 90)]):
        image('/p%d.png' % i, 40, 48, c)
    image('/p0_1.png', 40, 48, (70, 110, 220))
    image('/p0_2.png', 40, 48, (80, 130, 240))
    # Items /item/itm0..itm25 (14:737-739, 15:471, 5:404): ids < 26
    for i in range(26):
        image('/item/itm%d.png' % i, 12, 12, (230, 200, 40) if i in (20, 21) else (80, 200, 220))
    # Area titles /sn0..sn4 (15:426), game over /lose (4:460)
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
    # GameScreen.19:303-349 maps the index to the path; image ids must be 0..41 (17:110-112).
    # Each kind gets its own image id (= its index where that is <= 41; effect3/effect4 take
    # the never-requested ids 2 and 6), so unloading one kind never blanks another's image.
    anim('t0', 0, 0, 32, 24, (200, 200, 220))                      # intro sprite
    anim('t1', 1, 1, 24, 44, (60, 90, 200))                        # intro hero
    anim('in0', 3, 3, 176, 44, (0, 0, 0), transparent=True, anchor='topleft',
         body=(0, 0, 176, 44))                                     # cgSprite (14:721)
    anim('in1', 4, 4, 176, 220, (0, 0, 0), transparent=True, anchor='topleft',
         body=(22, 66, 134, 42), attack=(60, 118, 112, 60),
         all_attack=True)                                          # shop panel (5:402-417)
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


SEQUENCES = 40     # highest literal sequence index asked for is 23 (playAnimation 23)
SEQ_LEN = 6        # playFrames(.., frames[k].length - 4, ..) at 6:393 needs length >= 4
IDLE, STRIKE = [0] * SEQ_LEN, [0, 0, 1, 1, 0, 0]
FRAMES = 8         # frame 0 idle, frame 1 strike, 2..7 copies of 0 (setFrame up to 5)
# Dying enemies play 4 (state 4), kind 20 then 10, kind 24 10 (state 90), kind 22 13 (state 48),
# kind 25 17: these show frame 8, whose zero-size body box takes no more blows
# (GameScreen.intersects), so a falling enemy is hit and credited once.
DEATH = (4, 10, 13, 17)


def dat(a):
    """GfxUtil.loadAnimation layout (GfxUtil.java:411-484)."""
    w, h = a['w'], a['h']
    out = S(1)                                   # moduleCount
    out += S(a['image']) + S(0) + S(0) + S(w) + S(h)   # image id, srcX, srcY, w, h
    frames = FRAMES + 1 if a['death_seqs'] else FRAMES
    out += S(frames)
    dx, dy = (-(w // 2), -h) if a['anchor'] == 'feet' else (0, 0)
    for f in range(frames):
        body = (0, 0, 0, 0) if f == FRAMES else a['body']
        out += S(1) + S(0) + S(dx) + S(dy) + S(0)      # 1 part: module 0, dx, dy, flags 0
        # box list 1 = body (hit box), list 2 = attack box (strike frame only), list 3 = none;
        # the order Sprite.updateBoxes reads them in (first = body, second = attack)
        lists = [[body] if body else [],
                 [a['attack']] if (f == 1 and a['attack']) else [], []]
        for boxes in lists:
            out += S(len(boxes)) + b''.join(S(v) for b in boxes for v in b)
    out += S(SEQUENCES) + b'\x00'                       # count + the discarded boolean byte
    for s in range(SEQUENCES):
        seq = [1] * SEQ_LEN if a['all_attack'] else (STRIKE if s in a['attack_seqs'] else IDLE)
        seq = [FRAMES] * SEQ_LEN if s in a['death_seqs'] else seq
        out += S(len(seq)) + b''.join(S(v) for v in seq)
    return out


def make_animations():
    define_anims()
    dirs = {}
    for name, a in sorted(ANIMS.items(), key=lambda kv: kv[1]['index']):
        write('/ani/%s.dat' % name, dat(a))
        img = a['image']
        assert 0 <= img <= 41
        assert img not in dirs, (name, img)
        dirs[img] = name
        # 19:340-346: index < 2 -> /t/t{id}, else /ani/a{id}; alternates /ani/aa{id*10}
        primary = '/t/t%d.png' % img if a['index'] < 2 else '/ani/a%d.png' % img
        image(primary, a['w'], a['h'], a['colour'], a['transparent'])
        image('/ani/aa%d.png' % (img * 10), a['w'], a['h'], a['colour'], a['transparent'])
    # /ani/a17 is also loaded on its own at every area entry (15:311-313): en8's image.
    assert 17 in dirs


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
        # portrait digit (0 hero, 1..4 others) + space + text (GameScreen.16:243)
        lines.append("%d Реплика %d." % (n % 5, n))
    assert len(lines) == 144
    lines += ENDING2
    assert len(lines) == 150
    lines.append(GAME_OVER)                      # last entry: game over (4:453)
    body, offsets = b'', []
    for line in lines:
        assert line and line[0] not in '$'
        offsets.append(len(body))
        body += (line + '\n').encode('utf-16-be')
    assert len(lines) <= 255 and max(offsets) <= 32767
    write('/p0_3', body)
    write('/textOffset.bin', bytes([len(lines)]) + b''.join(S(o) for o in offsets))


# ---------------------------------------------------------------- world
# area -> dict(cols, enemies, items, traps, portals, box)  (box = world-map [x, y, w, h])
def world():
    A = {}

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
        A[area] = dict(cols=c, portals=portals, enemies=[], items=[], traps=[])
    # Area 0: enemies en0 (id 0), items, the entrance door (ally trap type 2, jg0).
    A[0]['enemies'] = [[0, 2, 15, FLOOR_ROW, 0], [0, 2, 20, FLOOR_ROW, 0]]
    A[0]['items'] = [[13, 0, 8, FLOOR_ROW], [21, 0, 10, FLOOR_ROW], [16, 0, 12, FLOOR_ROW]]
    A[0]['traps'] = [[2, 5, 0, FLOOR_ROW, 0, 0, 0, 0, 0]]
    # Area 5: save room (GameScreen.3:338 specialTiles) - a gold pile for the shop.
    A[5]['items'] = [[21, 0, 3, FLOOR_ROW]]
    # Area 7: boss id 100 -> animation 20 (boss0), kind 20; boss id 102 -> boss2, kind 22 (its
    # death starts slow motion, GameScreen tick 300).
    A[7]['enemies'] = [[100, 2, 13, FLOOR_ROW, 0], [102, 2, 8, FLOOR_ROW, 0]]
    # world-map boxes (drawPortalScreen 10:76-93: origin (8,15), 5 px per unit)
    boxes = {0: [1, 12, 5, 2], 5: [6, 12, 2, 2], 3: [8, 12, 2, 2], 7: [10, 12, 4, 2],
             19: [14, 12, 2, 2], 49: [16, 12, 3, 2]}
    for a in A:
        A[a]['box'] = boxes[a]
    return A


def map_file(cols, floor=True):
    data = bytearray()
    for r in range(ROWS):
        v = FLOOR if (floor and r >= FLOOR_ROW) else 0
        data += bytes([v]) * cols
    return b'M101' + S(cols) + S(ROWS) + bytes(data) + b'E101'


def mtp_file():
    strip = png(2 * TILE, TILE, [(120, 90, 50), (90, 90, 100)], cell_w=TILE)
    return (b'T101' + S(TILE) + S(TILE) +
            b'P101' + S(1) + S(2) + I32(len(strip)) + strip + b'E101')


def make_world():
    A = world()
    for area, a in A.items():
        sc = S(0)                   # tile set 0
        sc += S(area)               # map id = area id
        sc += S(0)                  # spawn filter: keeps spawns whose column 1 != 100
        sc += M(a['portals'])
        sc += b'\x00' + struct.pack('>q', 0)   # no optional block, length 0
        sc += M(a['enemies']) + M(a['items']) + M(a['traps'])
        write('/map/sc%d.bin' % area, sc)
        write('/map/%d.map' % area, map_file(a['cols']))
        write('/map/back/%d.map' % area, map_file(a['cols'], floor=False))
    write('/map/0.mtp', mtp_file())
    write('/map/back/0.mtp', mtp_file())

    flags = [[0, 0, 0, 0, 0] for _ in range(NUM_AREAS)]
    for area, a in A.items():
        flags[area] = a['box'] + [0]
    unit = S(NUM_AREAS)
    unit += J([[FLOOR]] * 8)        # landing tiles per tile set 0..7
    unit += J([[WALL]] * 8)         # wall tiles per tile set
    unit += J([[]] * 8)             # slope tiles: none (rows stay null)
    unit += M(flags)                # areaFlags [x, y, w, h, visited]
    write('/map/unit.bin', unit)

    pro = M([[12, 36, 0, 100, 200, 10, 1, 10]])                  # unitStats: player (w, h, state, max hp, max mana, jump speed, gravity, slide step)
    pro += M([[30, 2, 0, 30, 6, 1, 10, 0] for _ in range(11)])   # enemyStats: en0..en10
    pro += M([[60, 2, 0, 60, 12, 3, 200, 0] for _ in range(6)])    # boss0..boss5 (hp a first-level sword can take)
    pro += M([[0, 50, 120, 220, 350, 520, 730, 980, 1270, 1600],   # xp per level
              [10, 12, 14, 16, 18, 20, 22, 24, 26, 28],            # attack per level
              [5, 6, 7, 8, 9, 10, 11, 12, 13, 14]])                # defense per level
    pro += J([[2 * i for i in range(17)],                          # weapon bonus (id-7 / id-19)
              [i for i in range(27)],                              # armour bonus (id / id-22)
              [5] * 32,                                            # skill damage by action
              [0, 50, 40, 50, 60]])                                # mana cost by secondary weapon (1..4); max mana 200 is adjustMana's cap
    pro += S(4)                                                    # shop tabs
    pro += M([[8, 100], [9, 250]])                                 # tab 0 weapons
    pro += M([[1, 60], [2, 150]])                                  # tab 1 armour
    pro += M([[16, 5], [17, 40]])                                  # tab 2 consumables
    pro += M([[34, 1], [35, 1], [36, 1], [37, 1]])                 # tab 3 special offers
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
    trk = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big')
    trk += b'\x00' + bytes([0xC0, program])
    for n in notes:
        trk += b'\x00' + bytes([0x90, n, 0x60]) + vlq(96) + bytes([0x80, n, 0x40])
    trk += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(trk)) + trk)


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
