"""Writes the stage packs /map<id> and the event scripts /evt_II_EEE.evt under src/main/resources,
and the dialogue strings to tools/dialogue.txt (id<TAB>text, read by the string-pack helper).

Stage pack (10 entries): 0 object records (u8 n, n x s16), 1 collision W*H (0 free, 1 wall),
2 u16 W,H, 3 foreground tiles W*H (0 floor, 1 wall, 2 door), 4 u16 W,H, 5 flip bits (2 per cell),
6 background tiles, 7 u16 w,h, 8 background flip bits, 9 empty.
Object records (Actor): 0 hero {0,id,x,y}; 1-3 enemy/boss {t,id,x,y,hp,attack,defense,exp,essence};
4 door {4,id,x,y,w,h,direction,targetLevelId,targetDoorId}; 5 event zone {5,id,x,y,w,h};
6 figure {6,id,x,y}.
"""
import os
import random
import struct

import respack

LEVEL_IDS = [13, 14, 16, 17, 23, 30, 33, 39, 40, 50, 56, 60, 65, 67, 70, 71, 72, 73, 310]
# ItemData.storyFlow rows: stage id, event id, trigger type (1 on entering, 2 at the event zone)
FLOW = [(13, 9, 1), (13, 10, 2), (23, 3, 1), (30, 1, 1), (33, 2, 2), (65, 5, 1), (33, 5, 1),
        (73, 1, 1), (73, 2, 2), (23, 4, 1), (73, 3, 1), (14, -1, -1), (16, 1, 1), (17, 1, 1),
        (17, 2, 2), (39, 1, 1), (39, 2, 2), (70, 1, 1), (71, 1, 2), (70, 2, 1), (310, 1, 2),
        (72, 1, 1), (50, 1, 1), (50, 3, 2), (56, 1, 1), (56, 2, 2), (50, 2, 1), (72, 3, 1),
        (56, 3, 1), (72, 4, 1), (67, 1, 1), (60, -1, 1), (65, 1, 1), (65, 2, 2), (60, 2, 1)]
# ItemData.levelIndices: the flow row each chapter starts at
CHAPTER_STARTS = [0, 3, 7, 11, 17, 20, 21, 22, 30, 31]
HERO_ID, ARRIVAL_ID, EXIT_ID, ZONE_ID = 1, 2, 3, 4
WORLD_MAP, CREDITS = 999, 998


def record(*values):
    return struct.pack("<B%dh" % len(values), len(values), *values)


def stage(s):
    rnd = random.Random(s)
    w, h = 30 + s % 3 * 4, 24
    mid = h // 2
    tiles = [[0] * w for _ in range(h)]
    for x in range(w):
        tiles[0][x] = tiles[h - 1][x] = 1
    for y in range(h):
        tiles[y][0] = tiles[y][w - 1] = 1
    # 2x2 pillars, kept off the middle rows so the way from door to exit stays open
    for _ in range(6 + s % 4):
        px, py = rnd.randrange(5, w - 8), rnd.randrange(2, h - 4)
        if abs(py - mid) > 2 and abs(py + 1 - mid) > 2:
            for dy in (0, 1):
                for dx in (0, 1):
                    tiles[py + dy][px + dx] = 1
    for y in (mid - 1, mid, mid + 1):
        tiles[y][0] = tiles[y][w - 1] = 2
    objects = [record(0, HERO_ID, 48, mid * 16 + 12),
               # arrival door on the left (the hero is put 32 px right of it), exit on the right
               record(4, ARRIVAL_ID, 0, (mid - 1) * 16, 16, 48, 2, -1, -1),
               record(4, EXIT_ID, (w - 1) * 16, (mid - 1) * 16, 16, 48, 1, WORLD_MAP, -1),
               record(5, ZONE_ID, (w - 5) * 16, 16, 32, (h - 2) * 16)]
    hp, atk, dfn, exp, ess = 40 + 25 * s, 14 + 6 * s, 4 + 2 * s, 12 + 6 * s, 5 + 3 * s
    count = 2 + s % 3
    boss = s % 4 == 3 or s == len(LEVEL_IDS) - 1
    for i in range(count + (1 if boss else 0)):
        while True:
            cx, cy = rnd.randrange(8, w - 8), rnd.randrange(2, h - 2)
            if tiles[cy][cx] == 0 and tiles[cy][cx - 1] == 0 and tiles[cy][cx + 1] == 0:
                break
        x, y = cx * 16 + 8, cy * 16 + 12
        if i == count:
            objects.append(record(3, 10 + i, x, y, hp * 4, atk * 3 // 2, dfn * 2, exp * 4, ess * 4))
        else:
            objects.append(record(1 + i % 2, 10 + i, x, y, hp + 10 * (i % 2), atk, dfn, exp, ess))
    fg = bytes(t for row in tiles for t in row)
    coll = bytes(1 if t == 1 else 0 for t in fg)
    size = struct.pack("<HH", w, h)
    flips = bytes((w * h + 3) // 4)
    return respack.pack([b"".join(objects), coll, size, fg, size, flips,
                         bytes([255]), struct.pack("<HH", 1, 1), bytes(1), b""])


def op(code, a=0, b=0, c=0):
    return struct.pack("<BhhB", code, a, b, c)


def dialogue(first, count):
    # op 8: strings first..first+count, type 0 (dialogue)
    return struct.pack("<BhBBB", 8, first, count, 0, 0)


def message(sid):
    return struct.pack("<BhBBB", 8, sid, 0, 1, 0)


def effect(kind, param, arg):
    # op 7: kind 0 shakes the screen (param strength, arg ticks); kind 2 with arg 100 shows the
    # chapter banner, 101 waits for key Renderable.pauseKeys[param], 102 ripples (param 0 in, 1 out)
    return struct.pack("<BhhB", 7, kind, param, arg)


def event(commands):
    """No actors, an empty camera section, and the commands section with one entry per frame
    from frame 1 on (an empty frame has no entry): s16 frame, u8 opCount, ops of 6 bytes."""
    section = b"".join(struct.pack("<hB", f + 1, len(ops)) + b"".join(ops) for f, ops in enumerate(commands) if ops)
    script = struct.pack("<Bhh", 0, 0, len(section)) + section
    return bytes(8) + struct.pack("<h", len(script)) + script


class Strings:
    def __init__(self):
        self.lines = []

    def add(self, *texts):
        first = len(self.lines)
        self.lines.extend(texts)
        return first, len(texts) - 1


STORY = {
    (13, 9): ["0师父，山下的村子又有妖物作乱了。", "1此行凶险，你先下山查看。", "0弟子明白，这就出发！",
              "1遇敌用五键攻击，数字键施展技能。"],
    (13, 10): ["1前方就是山门，出了山门便是大路。", "1这些银两和这件衣服你带在路上。", "A19,2,500",
               "0师父保重，弟子去了。"],
    (23, 3): ["2在下林雪，听闻你要下山除妖，愿与你同行。", "0有你相助，再好不过。"],
    (73, 1): ["3我叫秦风，这一路就由我来开道吧。", "0好，一起走！"],
    (16, 1): ["4苏瑶见过各位，我也想出一份力。", "0欢迎同行。"],
    (70, 1): ["5俺叫石磊，力气大得很，带上俺吧！", "0多一个人多一份力。"],
    (33, 2): ["0地面在震动！", "1妖物已除，此地总算太平了。"],
}
# story steps that run script ops after the dialogue: op 23 grants elements 0-4 and has
# companions 10-13 join, op 19 kind 0 gives a piece of clothing
GRANTS = {(13, 9): [0], (23, 3): [10], (30, 1): [1], (73, 1): [11], (23, 4): [2], (16, 1): [12],
          (39, 1): [3], (70, 1): [13], (72, 1): [4]}


def main():
    res = respack.RES
    os.makedirs(res, exist_ok=True)
    for s, level in enumerate(LEVEL_IDS):
        respack.write("map%d" % level, stage(s))
    text = Strings()
    # each chapter's first event opens with the banner
    banners = [next(r for r in range(start, len(FLOW)) if FLOW[r][1] != -1) for start in CHAPTER_STARTS]
    for row, (level, eid, trigger) in enumerate(FLOW):
        if eid == -1:
            continue
        lines = STORY.get((level, eid), ["0这里便是第%d处，小心行事。" % (row + 1), "1听说此地妖物横行，务必当心。"]
                          if trigger == 1 else ["0妖物已除，此地总算太平了。", "1辛苦了，快去下一处吧。"])
        frames = [[effect(2, 0, 100)]] if row in banners else []
        if (level, eid) == (23, 3):
            frames += [[effect(2, 0, 102)], [effect(2, 1, 102)]]
        if (level, eid) == (33, 2):
            # the shake ticks once a frame while the world runs: the dialogue waits out its ticks
            ticks = 12
            frames += [[effect(0, 4, ticks)]] + [[]] * (ticks - 1)
        frames.append([dialogue(*text.add(*lines))])
        frames += [[op(23, g)] for g in GRANTS.get((level, eid), [])]
        if (level, eid) == (13, 9):
            # the tutorial waits for key 5 (pauseKeys[0], prompt 698)
            frames.append([effect(2, 0, 101)])
            frames.append([message(text.add("方向键移动，五键攻击，一三七九键放技能。")[0])])
        if (level, eid) == (13, 10):
            frames.append([op(19, 0, 3)])
        if (level, eid) == (65, 5):
            # the activation step: its prompt, then op 22 asks for the purchase of item 0
            frames.append([message(text.add("继续冒险需要激活完整游戏。")[0])])
            frames.append([op(22)])
        if trigger == 2:
            # a flow step at the event zone ends the visit: back to the world map
            frames.append([message(text.add("任务完成，返回地图。")[0])])
            frames.append([op(12, WORLD_MAP)])
        if row == len(FLOW) - 1:
            # the story's last step leaves through the credits
            frames.append([op(12, CREDITS)])
        respack.write("evt_%02d_%03d.evt" % (level, eid), event(frames))
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "dialogue.txt"), "w", encoding="utf-8") as out:
        for i, line in enumerate(text.lines):
            out.write("%d\t%s\n" % (i, line))


if __name__ == "__main__":
    main()
