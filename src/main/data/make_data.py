#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/resources.

Run from anywhere: python3 src/main/data/make_data.py
Numbers are big-endian like DataInputStream reads them; strings are writeUTF strings.
The art is flat-coloured placeholder PNG; the music is minimal MIDI.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


def path(rel):
    p = os.path.join(OUT, rel)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    return p


class Out:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)
        return self

    def bool(self, v):
        return self.byte(1 if v else 0)

    def short(self, v):
        self.b += struct.pack('>h', v)
        return self

    def int(self, v):
        self.b += struct.pack('>i', v)
        return self

    def utf(self, s):
        data = s.encode('utf-8')
        self.b += struct.pack('>H', len(data)) + data
        return self

    def raw(self, data):
        self.b += data
        return self

    def save(self, rel):
        with open(path(rel), 'wb') as f:
            f.write(bytes(self.b))


# ------------------------------------------------------------------ art

def png(rel, w, h, pixel):
    """pixel(x, y) -> (r, g, b, a)"""
    rows = b''.join(b'\0' + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
    data += chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
    with open(path(rel), 'wb') as f:
        f.write(data)


def rgb(c, a=255):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)


def flat(rel, w, h, color):
    png(rel, w, h, lambda x, y: rgb(color))


def strips(rel, w, h, n, colors, vertical=True):
    """n equal cells, cell k in colors[k] with k + 1 white dots so they can be told apart."""
    size = (h if vertical else w) // n

    def pixel(x, y):
        k = min(n - 1, (y if vertical else x) // size)
        lx, ly = (x, y - k * size) if vertical else (x - k * size, y)
        if ly in (3, 4) and 3 <= lx < 3 + 4 * (k + 1) and (lx - 3) % 4 < 2:
            return rgb(0xffffff)
        return rgb(colors[k % len(colors)])
    png(rel, w, h, pixel)


DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']


def digit_strip(rel, color):
    """ten 8 by 12 glyphs, a 3 by 5 font doubled"""
    def pixel(x, y):
        d, lx = x // 8, x % 8
        gx, gy = (lx - 1) // 2, (y - 1) // 2
        if 0 <= gx < 3 and 0 <= gy < 5 and lx >= 1 and y >= 1 and DIGITS[d][gy * 3 + gx] == '1':
            return rgb(color)
        return (0, 0, 0, 0)
    png(rel, 80, 12, pixel)


def sprite(sid, w, h, frames, color, anims):
    """sheet: frames cells w by h in a row, each a shade of color; anims: list of frame lists.
    The draw point is the feet: offset (-w/2, -h)."""
    def pixel(x, y):
        f = x // w
        lx = x % w
        shade = 255 - 40 * f % 120
        r, g, b, _ = rgb(color)
        if lx == 0 or lx == w - 1 or y == 0 or y == h - 1:
            return (0, 0, 0, 255)
        if y < h // 3:
            return (255, 224, 189, 255)
        return (r * shade // 255, g * shade // 255, b * shade // 255, 255)
    png('sprite/%d.png' % sid, w * frames, h, pixel)
    o = Out().short(len(anims))
    for frames_of in anims:
        o.short(len(frames_of))
        for f in frames_of:
            o.short(f * w).short(0).short(w).short(h).short(-w // 2).short(-h)
    o.save('sprite/%d.sprite' % sid)


def art():
    # title and menus
    png('startUI/0.png', 240, 320, lambda x, y: rgb(0x2a4d69 if y < 200 else 0x4b86b4))
    flat('startUI/1.png', 8, 8, 0x808080)
    strips('startUI/2.png', 120, 17, 1, [0xe0a030])
    strips('startUI/3.png', 94, 30, 2, [0x2e7d32, 0xb71c1c])
    strips('startUI/4.png', 93, 156, 6, [0x8d6e63, 0x6d4c41, 0x5d4037, 0x4e342e, 0x3e2723, 0x795548])
    flat('startUI/10.png', 27, 15, 0xffc107)
    flat('startUI/11.png', 21, 22, 0xffeb3b)
    flat('startUI/12.png', 21, 22, 0xfdd835)
    flat('startUI/15.png', 150, 100, 0x607d8b)
    for i in range(23):
        flat('normalUI/%d.png' % i, 8, 8, 0x795548)
    strips('normalUI/2.png', 84, 14, 6, [0x9e9e9e, 0xf44336, 0x2196f3, 0x4caf50, 0xffeb3b, 0x9c27b0], False)
    strips('normalUI/7.png', 24, 12, 2, [0x2e7d32, 0xb71c1c], False)
    png('normalUI/11.png', 16, 12, lambda x, y: rgb(0xffeb3b) if x >= abs(y - 6) * 2 else (0, 0, 0, 0))
    flat('logo/0.png', 160, 60, 0x3f51b5)
    flat('logo/1.png', 160, 60, 0xe91e63)
    flat('CG/0.png', 200, 120, 0x8d6e63)
    flat('CG/1.png', 200, 120, 0x455a64)
    for face, color in [(0, 0x1565c0), (1, 0x2e7d32), (2, 0x424242), (10, 0x6d4c41), (11, 0x757575),
                        (12, 0xc62828), (13, 0xef6c00), (20, 0x9e9d24), (21, 0x00838f)]:
        flat('head/%d.png' % face, 48, 48, color)
    flat('effect/0.png', 30, 30, 0xffa000)
    # battle
    flat('battleUI/0.png', 8, 8, 0x000000)
    strips('battleUI/1.png', 116, 29, 4, [0xc62828, 0x1565c0, 0x2e7d32, 0x6d4c41], False)
    png('battleUI/2.png', 28, 28, lambda x, y: rgb(0xffeb3b) if x >= abs(y - 14) * 2 else (0, 0, 0, 0))
    flat('battleUI/3.png', 24, 12, 0x9e9e9e)
    digit_strip('battleUI/4.png', 0xffffff)
    digit_strip('battleUI/5.png', 0xffeb3b)
    digit_strip('battleUI/6.png', 0x69f0ae)
    digit_strip('battleUI/7.png', 0xb9f6ca)
    png('battle/0.png', 240, 218, lambda x, y: rgb(0x7cb342 if y > 90 else 0x90caf9))
    png('battle/1.png', 240, 218, lambda x, y: rgb(0x8d6e63 if y > 90 else 0x546e7a))
    # units and effects: 0..3 stand and 4..7 walk on the map; in battle 0 idle, 1 walk,
    # 2 hurt, 3 fallen, 4 attack, 5 skill, 6 and on the monsters' own skills
    unit = [[0, 1, 2, 3, 2, 1]] * 9
    for sid, color in [(100, 0x1565c0), (101, 0x2e7d32), (102, 0x424242)]:
        sprite(sid, 16, 24, 4, color, unit)
    for sid, color in [(110, 0x9e9d24), (111, 0xef6c00), (112, 0x6d4c41), (113, 0x00838f)]:
        sprite(sid, 16, 24, 4, color, [[0, 0, 1, 1, 2, 2, 3, 3]] * 8)
    for sid, color in [(200, 0x6d4c41), (201, 0x757575), (202, 0xc62828), (203, 0xef6c00)]:
        sprite(sid, 32, 32, 4, color, unit)
    for sid, color in [(250, 0xffffff), (251, 0xff5722), (252, 0xff9800), (253, 0x69f0ae), (254, 0xb3e5fc),
                       (255, 0x8bc34a), (256, 0x9c27b0), (260, 0xffeb3b), (301, 0x616161), (399, 0xffeb3b)]:
        sprite(sid, 24, 24, 4, color, [[0, 0, 1, 1, 2, 2, 3, 3, 2, 1]])
    for sid in range(392, 399):
        sprite(sid, 16, 16, 2, 0x9e9e9e, [[0, 1]])


# ------------------------------------------------------------------ tables

TEXTS = [
    ['武器', '盔甲', '靴子', '饰品', '药品', '特殊'],
    ['Lv', '生命', '精力', '力量', '体质', '魔力', '抗性', '速度', '幸运', '经验'],
    ['储存', '读取', '音效', '帮助', '退出'],
    ['开', '关', '购买', '出售', '装备', '空', '详细', '晶核', '存档', '音效设置', '任务日志', '金钱:'],
    ['刘备离开家乡，立志匡扶汉室。先去村中各处看看，村长似乎有话要说。',
     '村北的山贼拦住了去路。打败山贼，才能出村。',
     '山贼已退。出村北门，到野外寻找黄巾头目。',
     '', '', '', '',
     '黄巾头目已被打败。'],
    ['离乡', '山贼', '野外', '', '', '', '', '终章'],
    ['逃跑失败！', '精力不足！', '目标状态已满！', '战斗胜利！', '全军覆没……', '等级提升！', '正在储存……',
     '储存完毕！', '请选择目标', '没有物品', '金钱不足！', '确定吗？', '请触摸屏幕继续', '修炼中……',
     '修炼成功！技能等级提升', '晶核不足！', '已达最高等级', '无法修炼'],
    ['战利品'],
    [],
    ['状态', '装备', '物品', '魔法', '修炼', '任务', '系统', '菜单', '对话'],
    ['开始游戏', '选择“开始游戏”', '从头开始新的', '冒险。', '',
     '继续游戏', '', '', '', '',
     '音效设置', '选择“音效设置”', '可打开或关闭', '游戏的音乐。', '',
     '游戏关于', '选择“游戏关于”', '可查看开发者的', '联系方式。', '',
     '游戏帮助', '选择“游戏帮助”', '可查看本页的', '说明文字。', '',
     '操作说明', '', '', '', ''],
    ['制作人员', '', '策划  示例工作室', '程序  示例工作室', '美术  示例工作室', '音乐  示例工作室', '',
     '感谢游玩'],
]


def tables():
    o = Out().short(len(TEXTS))
    for row in TEXTS:
        o.short(len(row))
        for s in row:
            o.utf(s)
    o.save('bin/text.bin')

    # name, mp, power, element, targetSide, targetMode, moveMode, formula, hits, interval,
    # effect png, effect sprite, shake, actionPoses, baseIndex
    skills = [
        ('物品', 0, 0, 0, 1, 0, 0, 2, 1, 1, 254, 254, 0, [5, 5, 5], 0),
        ('攻击', 0, 0, 0, 0, 0, 1, 0, 1, 1, 250, 250, 1, [4, 4, 4], 1),
        ('破军斩', 4, 30, 1, 0, 0, 1, 1, 2, 2, 251, 251, 2, [5, 5, 5], 2),
        ('烈焰阵', 8, 25, 2, 0, 1, 2, 3, 1, 1, 252, 252, 4, [5, 5, 5], 3),
        ('回春术', 5, 30, 0, 1, 0, 0, 2, 1, 1, 253, 253, 0, [5, 5, 5], 4),
        ('撕咬', 0, 15, 3, 0, 0, 1, 5, 1, 1, 255, 255, 3, [5, 5, 5], 5),
        ('妖风', 6, 20, 4, 0, 1, 0, 6, 1, 1, 256, 256, 5, [6, 6, 6], 6),
        ('雷击', 6, 35, 5, 0, 0, 1, 4, 1, 1, 251, 251, 1, [5, 5, 5], 7),
    ]
    o = Out().short(len(skills))
    for s in skills:
        o.utf(s[0]).short(s[1]).short(s[2])
        for v in s[3:10]:
            o.byte(v)
        o.short(s[10]).short(s[11]).byte(s[12]).byte(len(s[13]))
        for p in s[13]:
            o.byte(p)
        o.short(s[14])
    o.save('bin/skill.bin')

    # id: name, text, kind, classId, price, hp, mp, attack, defense, agility, magic, resist, luck
    items = {
        0: ('木剑', '普通的木剑。攻击+5', 0, -1, 40, 0, 0, 5, 0, 0, 0, 0, 0),
        1: ('双股剑', '刘备专用。攻击+12', 0, 0, 120, 0, 0, 12, 0, 0, 0, 0, 1),
        2: ('青龙刀', '关羽专用。攻击+14', 0, 1, 130, 0, 0, 14, 0, 0, 0, 0, 0),
        3: ('丈八矛', '张飞专用。攻击+13', 0, 2, 125, 0, 0, 13, 0, 0, 0, 0, 0),
        10: ('布衣', '粗布衣服。防御+4', 1, -1, 30, 0, 0, 0, 4, 0, 0, 0, 0),
        11: ('皮甲', '结实的皮甲。防御+10', 1, -1, 100, 0, 0, 0, 10, 0, 0, 0, 0),
        20: ('草鞋', '轻便。速度+2 幸运+1', 2, -1, 20, 0, 0, 0, 0, 2, 0, 0, 1),
        21: ('皮靴', '速度+5 幸运+2', 2, -1, 80, 0, 0, 0, 0, 5, 0, 0, 2),
        30: ('护身符', '魔力+3 抗性+3 幸运+3', 3, -1, 150, 0, 0, 0, 0, 0, 3, 3, 3),
        40: ('金创药', '恢复生命60', 8, -1, 20, 60, 0, 0, 0, 0, 0, 0, 0),
        41: ('灵芝', '恢复精力30', 8, -1, 30, 0, 30, 0, 0, 0, 0, 0, 0),
        42: ('大还丹', '恢复生命150和精力60', 8, -1, 80, 150, 60, 0, 0, 0, 0, 0, 0),
        50: ('力量果', '力量永久+2', 9, -1, 200, 0, 0, 2, 0, 0, 0, 0, 0),
        60: ('还魂丹', '复活队友，生命恢复50', 10, -1, 150, 50, 0, 0, 0, 0, 0, 0, 0),
        65: ('晶核', '修炼技能的触媒', 11, -1, 50, 0, 0, 0, 0, 0, 0, 0, 0),
        70: ('地图', '附近的地图', 12, -1, 10, 0, 0, 0, 0, 0, 0, 0, 0),
        71: ('家书', '母亲的书信', 12, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0),
    }
    o = Out().short(72)
    for i in range(72):
        it = items.get(i, ('', '', 12, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0))
        o.utf(it[0]).utf(it[1]).byte(it[2]).byte(it[3]).int(it[4])
        for v in it[5:]:
            o.short(v)
    o.save('bin/item.bin')

    shops = [[0, 1, 2, 3, 10, 11, 20, 21, 30, 40, 41, 42, 50, 60, 65, 70]]
    o = Out().short(len(shops))
    for row in shops:
        o.short(len(row))
        for v in row:
            o.short(v)
    o.save('bin/shop.bin')

    # name, level, hp, mp, power, guard, magic, resist, speed, luck, armorType, sprite,
    # face, attackSkill, baseExp, gold, drops [(item, %)], abilities [(skill, weight, level)]
    monsters = [
        ('山贼', 1, 80, 10, 18, 6, 5, 4, 8, 5, 1, 200, 10, 1, 40, 30, [(40, 50), (65, 40)], [(5, 30, 1)]),
        ('野狼', 2, 70, 12, 20, 5, 6, 4, 14, 8, 3, 201, 11, 1, 35, 15, [(65, 30)], [(5, 40, 1), (6, 20, 1)]),
        ('黄巾头目', 3, 220, 40, 24, 10, 12, 8, 10, 6, 2, 202, 12, 1, 120, 100, [(11, 60), (65, 100)],
         [(6, 30, 1), (5, 30, 1)]),
        ('猛虎', 6, 400, 30, 45, 18, 10, 10, 20, 10, 4, 203, 13, 1, 200, 60, [(50, 20)], [(5, 50, 2), (6, 30, 2)]),
    ]
    o = Out().short(len(monsters))
    for m in monsters:
        r = Out().utf(m[0]).byte(m[1])
        for v in m[2:10]:
            r.short(v)
        r.byte(m[10]).short(m[11]).short(m[12]).short(m[13]).short(m[14]).short(m[15]).byte(len(m[16]))
        for d in m[16]:
            r.short(d[0]).short(d[1])
        r.byte(len(m[17]))
        for a in m[17]:
            r.short(a[0]).short(a[1]).short(a[2])
        o.short(len(r.b)).raw(r.b)
    o.save('bin/monster.bin')

    # general.bin, 88 bytes a hero
    heroes = [
        # textId, faceId, sprite, class, model, level, funds, hp, power, guard, magic, resist,
        # speed, luck, growth 0..3, default slots, slots, mode, abilities
        (0, 0, 100, 0, 0, 1, 0, 120, 20, 8, 10, 6, 10, 8, (2, 1, 1, 1), (1, 10, 20, -1), (-1, -1, -1, -1), 1,
         [(2, 0, 1), (4, 0, 1)]),
        (1, 1, 101, 1, 1, 1, 0, 110, 22, 9, 6, 5, 9, 6, (2, 2, 1, 0), (2, 10, -1, -1), (-1, -1, -1, -1), 0,
         [(2, 0, 1), (7, 0, 1)]),
        (2, 2, 102, 2, 2, 1, 0, 100, 18, 7, 14, 8, 11, 7, (1, 1, 2, 2), (3, -1, -1, -1), (-1, -1, -1, -1), 0,
         [(3, 0, 1), (4, 0, 1)]),
    ]
    o = Out().short(len(heroes)).short(0)
    for h in heroes:
        r = Out().short(0)
        for v in h[0:5]:
            r.short(v)
        r.byte(h[5]).int(h[6])
        for v in h[7:14]:
            r.short(v)
        for v in h[14]:
            r.byte(v)
        for v in h[15] + h[16]:
            r.short(v)
        r.byte(h[17])
        rows = h[18] + [(0, 0, 1)] * (6 - len(h[18]))
        for row in rows:
            for v in row:
                r.short(v)
        assert len(r.b) == 88
        o.raw(r.b)
    o.save('bin/general.bin')


# ------------------------------------------------------------------ maps

# tiles: '#' blocked, '.' floor, 'D' door (a trigger stands here), 'H' house (blocked),
# 'T' tree top drawn over the actors
MAPS = {
    0: dict(image=0, music=1, background=0, encounter=-1, start=(8, 12), rows=[
        '################',
        '#######D########',
        '#..............#',
        '#..HHH....HHH..#',
        '#..HHH....HHH..#',
        '#..............#',
        '#.....T........#',
        '#..............#',
        '#..HHH.........#',
        '#..HHH.....T...#',
        '#..............#',
        '#..............#',
        '#..............#',
        '#....T.........#',
        '#..............#',
        '#..HHH....HHH..#',
        '#..HHH....HHH..#',
        '#..............#',
        '#..............#',
        '#..............#',
        '#..............#',
        '#..............#',
        '#..............#',
        '################']),
    1: dict(image=1, music=2, background=1, encounter=1, start=(10, 17), rows=[
        '####################',
        '#..................#',
        '#..................#',
        '#..................#',
        '#....##......##....#',
        '#....##......##....#',
        '#..................#',
        '#........T.........#',
        '#..................#',
        '#..##..........##..#',
        '#..##..........##..#',
        '#..................#',
        '#..................#',
        '#.....T......T.....#',
        '#..................#',
        '#..................#',
        '#..................#',
        '#..................#',
        '#..................#',
        '#########D##########']),
}

# actorId, sceneId, side (0 person, 1 trigger), enabled, sprite (-1 none), x, y, facing,
# defaultState (1 turns now and then), maxHp, statPoints (both > 0: it updates)
ACTORS = {
    0: [(0, 0, 1, True, -1, 0, 0, 2, 0, 0, 0),
        (1, 0, 0, True, 113, 5, 10, 2, 1, 1, 1),
        (2, 0, 0, True, 111, 12, 6, 2, 0, 0, 0),
        (3, 0, 0, True, 112, 8, 2, 2, 1, 1, 1),
        (4, 0, 1, True, -1, 7, 1, 0, 0, 0, 0),
        (5, 0, 0, True, 110, 3, 13, 1, 0, 0, 0),
        (6, 0, 0, True, 102, 11, 18, 3, 1, 1, 1)],
    1: [(7, 1, 1, True, -1, 9, 19, 0, 0, 0, 0),
        (8, 1, 0, True, 113, 9, 2, 2, 0, 0, 0)],
}


def maps():
    colors = {'#': 0x33691e, '.': 0xc5e1a5, 'D': 0x8d6e63, 'H': 0xa1887f, 'T': 0x2e7d32}
    for mid, m in MAPS.items():
        rows = m['rows']
        w, h = len(rows[0]), len(rows)

        def pixel(x, y, rows=rows):
            c = rows[y // 16][x // 16]
            edge = x % 16 == 0 or y % 16 == 0
            r, g, b, a = rgb(colors[c])
            return (r * 7 // 8, g * 7 // 8, b * 7 // 8, a) if edge else (r, g, b, a)
        png('map/%d.png' % m['image'], w * 16, h * 16, pixel)
        o = Out().short(w).short(h).short(m['image']).short(m['music']).short(m['background'])
        o.short(m['encounter']).short(m['start'][0]).short(m['start'][1])
        for row in rows:
            for c in row:
                o.bool(c in '#H')
        tops = [(x, y) for y, row in enumerate(rows) for x, c in enumerate(row) if c == 'T']
        o.short(len(tops))
        for x, y in tops:
            o.short(x).short(y)
        o.short(len(ACTORS[mid]))
        for a in ACTORS[mid]:
            o.short(a[0]).short(a[1]).byte(a[2]).bool(a[3]).short(a[4]).short(a[5]).short(a[6])
            o.byte(a[7]).byte(a[8]).short(a[9]).short(a[10])
        o.save('bin/map%d.bin' % mid)


# ------------------------------------------------------------------ scripts

SIZES = [15, 16, 7, 9, 7, 8, 8, 8, 9, 12, 10, 9, 17, 6, 12, 10, 5, 5, 11, 14, 6, 17, 13, 6]


def ev(kind, *body, link=False, stages=(0, 9)):
    """One event record: header, then body items ('b', v), ('s', v), ('i', v), ('z', v)."""
    o = Out().short(kind).bool(link).byte(stages[0]).byte(stages[1])
    for t, v in body:
        {'b': o.byte, 's': o.short, 'i': o.int, 'z': o.bool}[t](v)
    assert len(o.b) == SIZES[kind], (kind, len(o.b))
    return bytes(o.b)


def b(v): return ('b', v)
def s(v): return ('s', v)
def i(v): return ('i', v)
def z(v): return ('z', v)


def pose(who, actor, facing, wait, anim=-1, hold=0, party=False):
    return ev(0, b(0 if party else 1), s(actor), b(facing), b(0), b(anim), s(wait), b(-1), b(hold))


def text(block, file=0, **kw):
    return ev(5, s(block), b(file), **kw)


def cg(block, file=0, **kw):
    return ev(6, s(block), b(file), **kw)


def line(block, file=0, **kw):
    return ev(7, s(block), b(file), **kw)


SCRIPTS = {
    0: {
        # the opening: flash and shake, the camera looks north and back, the story, the hero
        # steps forward, Guan Yu joins at his side, a sparkle, the CG of the oath, some money,
        # a sword and two potions
        0: [ev(11, z(True), b(1), s(12)),
            ev(8, b(0), b(4), s(12)),
            ev(8, b(2), b(4), s(12)),
            text(0),
            ev(18, b(0), s(0), b(3), s(2)),
            ev(4, s(1)),
            ev(2, s(1), link=True),
            ev(12, s(8), s(13), s(260), s(260), b(0), s(20), b(0)),
            cg(1),
            ev(15, b(1), i(100)),
            ev(14, b(1), s(0), i(1), link=True),
            ev(14, b(1), s(40), i(2), link=True),
            ev(23, b(1))],
        # the elder turns to the hero, speaks a line, blesses him (power + 2) with a sparkle
        1: [pose(1, 1, 1, 6),
            line(2),
            ev(19, b(1), s(0), s(4), i(2)),
            ev(21, s(7), s(9), s(260), s(260), b(0), s(16), b(0), link=True),
            pose(1, 1, 2, 1)],
        # the shop keeper greets, then the shop opens
        2: [line(7), ev(13, b(0))],
        # the bandit: he threatens, fights, gives up gold and crystals and leaves
        3: [text(3, stages=(1, 1)),
            ev(9, b(2), s(0), s(0), s(-1), stages=(1, 1)),
            ev(15, b(1), i(50), stages=(1, 1)),
            ev(14, b(1), s(65), i(3), stages=(1, 1)),
            ev(3, b(1), s(3), z(False), stages=(1, 1)),
            ev(23, b(2), stages=(1, 1))],
        # the north gate: blocked while the bandit is there, else the wilds with their bandits
        4: [line(8, stages=(0, 1)),
            ev(22, s(1), s(0), s(-1), s(-1), stages=(2, 9)),
            ev(10, s(1), s(10), b(17), stages=(2, 9))],
        # the inn: a word, the party rested, the gates opened
        5: [line(9), ev(16), ev(20, z(True), link=True)],
        # Zhang Fei joins, stands beside the hero, and leaves the map as a person
        6: [text(4), ev(4, s(2)), ev(2, s(2), link=True), ev(3, b(1), s(6), z(False), link=True)],
    },
    1: {
        # back to the village
        7: [ev(10, s(0), s(7), b(2))],
        # the leader shows his true look, the ground shakes, the fight; then the CG of the end
        # and the credits
        8: [text(0, 1, stages=(2, 6)),
            ev(1, b(1), s(8), s(202), b(-1), s(4), b(-1), b(0), z(True), stages=(2, 6)),
            ev(11, z(True), b(2), s(10), stages=(2, 6)),
            ev(9, b(1), s(2), s(-1), s(-1), stages=(2, 6)),
            ev(23, b(7), stages=(2, 6)),
            cg(1, 1, stages=(7, 7)),
            ev(17, stages=(7, 7))],
    },
}


def scripts():
    for scene, actors in SCRIPTS.items():
        keys = sorted(actors)
        datas = [b''.join(actors[k]) for k in keys]
        o = Out().short(len(keys))
        offset = 0
        for j, k in enumerate(keys):
            o.short(k).int(len(datas[j])).int((len(keys) - j - 1) * 10 + offset)
            offset += len(datas[j])
        for d in datas:
            o.raw(d)
        o.save('bin/event%d.bin' % scene)


# block id: chapters of (head id, pages)
DIALOGS = {
    0: {
        0: [(0, ['黄巾作乱，百姓流离。我刘备虽是织席贩履之人，也当挺身而出。']),
            (1, ['兄长，关某愿随你同去！', '好！你我兄弟同心，定能成事。'])],
        1: [(0, ['桃园之中，花开正盛。', '三人焚香结义，', '誓同生死，共扶汉室。'])],
        2: [(20, ['愿上天保佑你，年轻人。'])],
        3: [(10, ['此路是我开！留下买路钱！']), (0, ['休要猖狂，看剑！'])],
        4: [(2, ['俺也一起去！打黄巾，痛快！']), (0, ['有三弟相助，大事可成！'])],
        7: [(21, ['欢迎光临，看看需要什么？'])],
        8: [(0, ['山贼挡住了北门，出不去。'])],
        9: [(13, ['好好休息一下吧。'])],
    },
    1: {
        0: [(12, ['哈哈哈，来得正好！']), (0, ['贼首，受死吧！'])],
        1: [(0, ['黄巾已平，天下暂安。', '然而乱世，才刚刚开始……'])],
    },
}


def dialogs():
    for n, blocks in DIALOGS.items():
        ids = sorted(blocks)
        datas = []
        for bid in ids:
            chapters = blocks[bid]
            o = Out().short(len(chapters))
            for _ in chapters:
                o.int(0)
            for head, pages in chapters:
                for e in [0, head, 0, 0, 0, 0, 0]:
                    o.short(e)
                o.short(len(pages))
                for p in pages:
                    o.utf(p)
            datas.append(bytes(o.b))
        o = Out().short(len(ids))
        for bid in ids:
            o.short(bid)
        total = 0
        for d in datas:
            total += len(d)
            o.int(total)
        for d in datas:
            o.raw(d)
        o.save('bin/dialog%d.bin' % n)


# ------------------------------------------------------------------ music

def music():
    for mid in [0, 1, 2, 7, 8, 9, 10, 11]:
        notes = bytearray()
        for k, note in enumerate([60, 64, 67, 72][:2 if mid >= 10 else 4]):
            pitch = note + mid % 5
            notes += bytes([0, 0x90, pitch, 80, 0x60, 0x80, pitch, 0])
        track = bytes([0, 0xc0, mid % 8]) + bytes(notes) + bytes([0, 0xff, 0x2f, 0])
        data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
        with open(path('music/%d.mid' % mid), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    art()
    tables()
    maps()
    scripts()
    dialogs()
    music()
