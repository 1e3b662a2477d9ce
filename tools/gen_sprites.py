#!/usr/bin/env python3
"""Writes the placeholder art in the format unnamed/Sprite.load reads, plus the sine table /48,
the sound pack /49 and the two logo pictures. Run from anywhere: python3 tools/gen_sprites.py

Sprite data, little-endian:
  u8 colourCount, u8 setCount, setCount*colourCount i32 ARGB (one palette per set)
  u8 imageCount, per image: u16 w, u16 h, u8 rectCount, rects of u16 x, y, w, h + u8 colour
  u8 moduleCount, per module: u8 image, u16 x, y, w, h
  u16 frameCount, records until that many frames: u8 repeat, u8 pieceCount,
      pieces of u8 module, i16 dx, i16 dy, u8 transform
  u16 animCount, records until that many anims: u8 repeat, u8 stepCount, steps of u16 frame, u8 ticks
Images start transparent and their rectangles are filled in order. (dx, dy) place a module's
top-left corner relative to the point the frame is drawn at.
"""
import math
import struct
import zlib

import respack

# colours (ARGB)
PANEL = 0x90182848
GOLD = 0xFFD0A040
DARK = 0xFF202020
GREY = 0xFF808080
LIGHT = 0xFFE0E0E0
WHITE = 0xFFFFFFFF
CURSOR = 0x60FFFF60
YELLOW = 0xFFFFE040
RED = 0xFFD03020
GREEN = 0xFF30A040
BLUE = 0xFF3060D0
SKIN = 0xFFF0C090
ELEMENTS = [0xFFE8E8E8, 0xFF40C040, 0xFF4080FF, 0xFFFF4020, 0xFFC08040]  # metal wood water fire earth


class Sheet:
    def __init__(self, frames, anims, default_frame=(), default_anim=None):
        self.colours = []
        self.variants = []      # later palette sets: {colour: replacement}
        self.images = []
        self.modules = []
        self.nframes = frames
        self.nanims = anims
        self.frames = {}
        self.anims = {}
        self.default_frame = default_frame
        self.default_anim = default_anim

    def colour(self, argb):
        if argb not in self.colours:
            self.colours.append(argb)
        return self.colours.index(argb)

    def image(self, w, h, rects):
        key = (w, h, tuple((x, y, rw, rh, self.colour(c)) for x, y, rw, rh, c in rects))
        for x, y, rw, rh, _ in key[2]:
            assert 0 <= x and 0 <= y and rw > 0 and rh > 0 and x + rw <= w and y + rh <= h, key
        assert len(rects) < 256
        if key not in self.images:
            self.images.append(key)
        return self.images.index(key)

    def module(self, img, x=0, y=0, w=None, h=None):
        iw, ih = self.images[img][:2]
        key = (img, x, y, iw if w is None else w, ih if h is None else h)
        assert key[1] + key[3] <= iw and key[2] + key[4] <= ih, key
        if key not in self.modules:
            self.modules.append(key)
        return self.modules.index(key)

    def place(self, module, anchor, dx=0, dy=0, t=0):
        w, h = self.modules[module][3:]
        ax = {'tl': 0, 'bl': 0, 'l': 0, 'c': -(w // 2), 'b': -(w // 2), 't': -(w // 2), 'br': -w}[anchor]
        ay = {'tl': 0, 't': 0, 'c': -(h // 2), 'l': -(h // 2), 'b': -h, 'bl': -h, 'br': -h}[anchor]
        return ((module, ax + dx, ay + dy, t),)

    def box(self, w, h, fill, border=None, anchor='c', dx=0, dy=0):
        rects = [(0, 0, w, h, border), (1, 1, w - 2, h - 2, fill)] if border is not None else [(0, 0, w, h, fill)]
        return self.place(self.module(self.image(w, h, rects)), anchor, dx, dy)

    def outline(self, w, h, colour, anchor='c', dx=0, dy=0):
        rects = [(0, 0, w, 1, colour), (0, h - 1, w, 1, colour), (0, 1, 1, h - 2, colour), (w - 1, 1, 1, h - 2, colour)]
        return self.place(self.module(self.image(w, h, rects)), anchor, dx, dy)

    def tiled(self, w, h, fill, tile=80):
        """A w x h translucent cover centred on the anchor, built from one small image."""
        m = self.module(self.image(tile, tile, [(0, 0, tile, tile, fill)]))
        return tuple((m, x - w // 2, y - h // 2, 0) for y in range(0, h, tile) for x in range(0, w, tile))

    def build(self):
        frames = [self.frames.get(i, self.default_frame) for i in range(self.nframes)]
        anims = [self.anims.get(i, self.default_anim) for i in range(self.nanims)]
        for a in anims:
            assert a, "every animation needs a step"
            for f, ticks in a:
                assert 0 <= f < self.nframes and 0 < ticks < 256, (f, ticks)
        assert len(self.colours) < 256 and len(self.images) < 256 and len(self.modules) < 256
        out = struct.pack("<BB", len(self.colours), 1 + len(self.variants))
        for pal in [{}] + self.variants:
            out += b"".join(struct.pack("<I", pal.get(c, c)) for c in self.colours)
        out += struct.pack("<B", len(self.images))
        for w, h, rects in self.images:
            out += struct.pack("<HHB", w, h, len(rects))
            out += b"".join(struct.pack("<HHHHB", *r) for r in rects)
        out += struct.pack("<B", len(self.modules))
        out += b"".join(struct.pack("<BHHHH", *m) for m in self.modules)
        out += struct.pack("<H", len(frames)) + runs(frames, lambda f: struct.pack("<B", len(f)) + b"".join(
            struct.pack("<BhhB", *p) for p in f))
        out += struct.pack("<H", len(anims)) + runs(anims, lambda a: struct.pack("<B", len(a)) + b"".join(
            struct.pack("<HB", *s) for s in a))
        return out

    def images_only(self):
        """The same images with no frames, for the files whose images another sheet binds."""
        s = Sheet(0, 0)
        s.colours, s.variants, s.images = self.colours, self.variants, self.images
        return s.build()


def runs(items, encode):
    out, i = b"", 0
    while i < len(items):
        n = 1
        while i + n < len(items) and n < 255 and items[i + n] == items[i]:
            n += 1
        out += struct.pack("<B", n) + encode(items[i])
        i += n
    return out


def blink(frame_a, frame_b, ticks=8):
    return ((frame_a, ticks), (frame_b, ticks))


# ---------------------------------------------------------------- UI sheets

def panel(s):
    # the 176x180 menu panel drawn at (72, 25)
    return s.box(176, 180, PANEL, GOLD, 'tl')


def ui_sheet():
    """/m8 (images in /m9): menus, cursors, soft keys, HUD."""
    s = Sheet(220, 32, default_frame=None)
    s.default_frame = s.box(8, 8, GREY)
    f = s.frames
    for i in (0, 5, 30, 31, 32, 33, 34, 36, 37, 39, 40, 41, 42, 46, 49, 51, 52, 214, 219):
        f[i] = panel(s)
    f[43] = s.box(112, 32, 0xC0101828, None, 'tl', 32, 56)           # skill slot picker
    f[44] = s.outline(112, 32, GOLD, 'tl', 32, 56)
    for i in list(range(190, 204)) + [215, 216]:                        # screen title plates
        f[i] = s.box(86, 20, 0xFF804828, GOLD, 'tl')
    f[27] = s.box(260, 175, PANEL, GOLD, 'c', 0, -52)                  # character menu
    f[158] = s.box(10, 10, YELLOW, DARK)                                # money icon
    f[68] = s.box(44, 18, GREEN, LIGHT, 'bl')                          # soft key: confirm
    f[67] = s.box(44, 18, RED, LIGHT, 'br')                            # soft key: back
    f[69] = s.box(44, 18, 0xFFC06020, LIGHT, 'br')                     # soft key: cancel / no
    f[212] = s.box(320, 70, PANEL, GOLD, 'tl')                          # map legend
    f[151] = s.box(130, 44, PANEL, GOLD, 'tl')                          # HUD
    f[152] = s.box(45, 5, RED, None, 'tl')                              # HP bar
    f[153] = s.box(37, 5, BLUE, None, 'tl')                             # MP bar
    f[154] = s.box(39, 5, GREEN, None, 'tl')                            # element gauge
    for i, c in enumerate(ELEMENTS):
        f[181 + i] = s.box(16, 16, c, DARK)                             # selected element
    f[45] = s.box(40, 16, 0xC0303030, GOLD)                            # skill bar label
    for i in (160, 161, 164):
        f[i] = s.box(26, 12, 0xFF605040, GOLD, 'tl')                   # stat labels
    f[166] = s.outline(112, 14, GOLD, 'tl', -5, -1)                    # bar frame
    f[53] = s.box(10, 10, 0xFFE04070, None, 'tl')                      # affection mark
    f[179] = s.box(27, 4, YELLOW, None, 'tl')                          # element gauge fill
    f[180] = s.outline(24, 24, GREY)                                    # empty element slot
    # frames for the animations, after the numbered ones
    extra = [
        s.box(160, 20, CURSOR, YELLOW),                                 # 220 list cursor
        s.box(160, 20, 0x40FFFF60, 0xFFC0B030),                         # 221
        s.box(10, 10, YELLOW, DARK),                                    # 222 pointer
        s.box(8, 14, YELLOW, DARK, 'c', -2),                            # 223 left arrow
        s.box(8, 14, YELLOW, DARK, 'c', 2),                             # 224 right arrow
        s.outline(22, 22, YELLOW),                                      # 225 icon highlight
        s.outline(24, 24, YELLOW),                                      # 226 slot highlight
        s.box(96, 22, PANEL, GOLD, 'tl', -26, 4),                       # 227 skill bar page 0
        s.box(96, 22, PANEL, GOLD, 'tl', -18, 4),                       # 228 skill bar page 1
        s.box(96, 22, PANEL, GOLD, 'tl', -22, 4),                       # 229 skill bar flipping
        s.box(44, 36, 0xFF5070A0, GOLD, 'tl', 4, 4),                    # 230 HUD portrait
        s.box(44, 36, 0xFF6080B0, GOLD, 'tl', 4, 4),                    # 231
        s.box(52, 28, PANEL, GOLD, 'tl', 62, 81),                       # 232 dialog opening
        s.box(104, 54, PANEL, GOLD, 'tl', 36, 68),                      # 233
        s.box(156, 80, PANEL, GOLD, 'tl', 10, 55),                      # 234 dialog
        (),                                                             # 235 nothing
    ]
    base = s.nframes
    s.nframes += len(extra)
    for i, fr in enumerate(extra):
        f[base + i] = fr
    s.default_anim = ((235, 1),)
    a = s.anims
    a[0] = blink(220, 221, 10)                                          # list cursor bar
    a[2] = ((227, 1),)
    a[3] = ((228, 1),)
    a[4] = ((229, 3), (228, 3))                                         # page flips
    a[5] = ((229, 3), (227, 3))
    a[6] = blink(222, 235, 6)
    a[7] = blink(224, 235, 6)
    a[8] = blink(223, 235, 6)
    a[10] = a[11] = blink(225, 235, 8)
    a[12] = blink(226, 235, 8)
    a[16] = blink(230, 231, 20)
    a[23] = ((232, 1), (233, 1), (234, 1))                              # dialog box opening
    a[25] = a[27] = ((0, 1),)                                           # panels
    return s


def digit_rects(ch, w, h, s, colour):
    """7-segment style rectangles for one glyph cell (w x h, stroke s)."""
    W = w - 1
    mid = (h - s) // 2
    seg = {
        'a': (0, 0, W, s), 'd': (0, h - s, W, s), 'g': (0, mid, W, s),
        'f': (0, 0, s, mid + s), 'e': (0, mid, s, h - mid), 'b': (W - s, 0, s, mid + s), 'c': (W - s, mid, s, h - mid),
    }
    digits = ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc', 'abcdefg', 'abcdfg']
    if ch.isdigit():
        return [seg[k] + (colour,) for k in digits[int(ch)]]
    if ch == '+':
        return [seg['g'] + (colour,), (W // 2 - s // 2, h // 4, s, h - h // 2)[:4] + (colour,)]
    if ch == '-':
        return [seg['g'] + (colour,)]
    if ch == ':':
        return [(W // 2 - s // 2, h // 4, s, s, colour), (W // 2 - s // 2, h - h // 4 - s, s, s, colour)]
    # '/' and '%': three steps going up to the right
    step = max(1, h // 3)
    out = [(0, h - step, max(1, W // 3), step, colour), (W // 3, h - 2 * step, max(1, W // 3), step, colour),
           (2 * W // 3, 0, W - 2 * W // 3, h - 2 * step, colour)]
    if ch == '%':
        out += [(0, 0, s, s, colour), (W - s, h - s, s, s, colour)]
    return out


def glyph_sheet():
    """/m14: the number font read by TextRenderer.drawGlyphString (styles 3, 1, 0, 2 start at
    frames 0, 10, 24, 38; each style has digits 0-9 then + - / : %)."""
    s = Sheet(64, 1, default_frame=())
    chars = "0123456789+-/:%"
    # the last value is the style's spacing in drawGlyphString: style 1 advances one pixel less, so
    # its glyphs are drawn one pixel narrower to keep a gap
    styles = [(0, 16, 24, 3, YELLOW, 0), (10, 6, 8, 1, WHITE, -1), (24, 10, 16, 2, 0xFFFF8040, 0), (38, 6, 8, 1, GREEN, 0)]
    for base, w, h, stroke, colour, spacing in styles:
        rects = []
        for i, ch in enumerate(chars):
            rects += [(x + i * w, y, rw, rh, c) for x, y, rw, rh, c in digit_rects(ch, w + spacing, h, stroke, colour)]
        img = s.image(w * len(chars), h, rects)
        for i in range(len(chars)):
            # later styles overwrite overlapping earlier ones (10-14, 24, 38)
            s.frames[base + i] = s.place(s.module(img, i * w, 0, w, h), 'tl')
    s.default_anim = ((0, 1),)
    return s


def simple(frames, anims):
    s = Sheet(frames, anims)
    s.default_frame = s.box(8, 8, GREY)
    s.default_anim = ((0, 1),)
    return s


def level_and_effects_sheet():
    """/m0: level-up and hit effects at the hero, the combo plate."""
    s = simple(8, 24)
    f = s.frames
    f[0] = s.outline(24, 40, YELLOW, 'b')
    f[1] = s.outline(36, 52, 0xFFFFF0A0, 'b', 0, 6)
    f[2] = s.box(48, 14, 0xFFC08020, YELLOW, 'b', 0, -44)              # level-up plate above hero
    f[3] = s.box(16, 16, 0xA0FFFFFF, None)                             # burst
    f[4] = s.box(28, 28, 0x60FFFF80, None)
    f[5] = s.box(64, 22, 0xC0602010, GOLD, 'br', 4, 4)                 # combo plate behind the number
    s.anims[0] = ((0, 4), (1, 4)) * 3
    s.anims[1] = ((2, 24),)
    s.default_anim = ((3, 3), (4, 3))
    s.anims[19] = ((5, 1),)
    return s


def world_map_sheet():
    """/m1: chapter map, markers and cursor."""
    s = simple(8, 2)
    land = s.image(300, 170, [(0, 0, 300, 170, 0xFF3868A0), (20, 15, 260, 140, 0xFF70A050),
                              (90, 50, 120, 60, 0xFF907048)])
    s.frames[0] = s.place(s.module(land), 'c')
    s.frames[1] = s.box(10, 10, RED, WHITE)
    s.frames[6] = s.box(10, 10, BLUE, WHITE)
    s.frames[7] = s.outline(16, 16, YELLOW)
    s.frames[2] = ()
    s.anims[0] = blink(7, 2, 8)                   # cursor
    return s


def title_back_sheet():
    """/m2: title screen backdrop (anim 0 fades in, anim 1 stays)."""
    s = simple(4, 2)
    back = s.image(320, 240, [(0, 0, 320, 240, 0xFF203050), (0, 160, 320, 80, 0xFF305030), (0, 150, 320, 10, 0xFF406040)])
    s.frames[0] = s.place(s.module(back), 'tl')
    s.frames[1] = s.tiled(320, 240, 0x80203050)
    s.frames[2] = s.tiled(320, 240, 0x40203050)
    for i in (1, 2):
        s.frames[i] = tuple((m, x + 160, y + 120, t) for m, x, y, t in s.frames[i])
    s.anims[0] = ((2, 4), (1, 4), (0, 1))
    s.anims[1] = ((0, 1),)
    return s


def title_logo_sheet():
    """/m3 (images in /m4): the title plate over the backdrop."""
    s = simple(4, 2)
    s.frames[0] = s.box(200, 60, 0xFF903020, GOLD, 'tl', 60, 40)
    s.frames[1] = s.box(100, 30, 0xFF903020, GOLD, 'tl', 110, 55)
    s.anims[0] = ((1, 4), (0, 1))
    s.anims[1] = ((0, 1),)
    return s


def boot_sheet():
    """/m6: the boot animation."""
    s = simple(3, 1)
    for i, c in enumerate((0xFFE08020, 0xFFF0A040, 0xFFF0C060)):
        s.frames[i] = s.box(120, 40, c, DARK)
    s.anims[0] = ((0, 4), (1, 4), (2, 4), (1, 4))
    return s


def banner_sheet():
    """/m7: chapter banner: backdrop and three rising text lines."""
    s = simple(4, 4)
    sky = s.image(320, 120, [(0, 0, 320, 120, 0xFF406090), (0, 80, 320, 40, 0xFF405030)])
    s.frames[0] = s.place(s.module(sky), 't')
    for i in (1, 2, 3):
        s.frames[i] = s.box(200 - 30 * i, 14, 0x80FFFFFF, None)
    for i in range(4):
        s.anims[i] = ((i, 1),)
    return s


def card_sheet():
    """/m10: weapon cards (frames and anims 0-9), skill icons 28-42 and their grey forms 43-56."""
    s = simple(57, 10)
    tiers = [0xFF909090, 0xFF60A060, 0xFF6080D0, 0xFFA060D0, 0xFFD0A040, 0xFFE06030, 0xFFE0E0FF, 0xFFFF40A0,
             0xFF40E0E0, 0xFFFFFF80]
    for i, c in enumerate(tiers):
        s.frames[i] = s.box(36, 44, c, GOLD)
        s.anims[i] = ((i, 1),)
    colours = [0xFFE04040, 0xFF40A0E0, 0xFF60C060, 0xFFE0A020, 0xFFA060E0]
    for i in range(15):
        s.frames[28 + i] = s.box(16, 16, colours[i % 5], WHITE)
    for i in range(14):
        s.frames[43 + i] = s.box(16, 16, 0xFF585858, GREY)
    return s


def button_sheet():
    """/m11: main menu arrows (anims 7, 8: frame 0 held, 1 normal) and the loading screen."""
    s = simple(12, 9)
    f = s.frames
    f[0] = s.box(8, 8, 0xFF505050)                 # loading dots, dim and lit
    f[1] = s.box(8, 8, YELLOW)
    f[2] = s.box(16, 24, 0xFF3060D0, DARK, 'b')    # runner
    f[3] = s.box(16, 24, 0xFF3060D0, DARK, 'b', 0, -2)
    f[4] = s.box(14, 14, RED, DARK, 'c', 0, 14)    # loading icons under the dots
    f[5] = s.box(14, 14, GREEN, DARK, 'c', 0, 14)
    f[6] = s.box(14, 14, BLUE, DARK, 'c', 0, 14)
    f[7] = s.box(12, 18, WHITE, DARK, 'c', -3)     # left arrow held / normal
    f[8] = s.box(12, 18, YELLOW, DARK)
    f[9] = s.box(12, 18, WHITE, DARK, 'c', 3)      # right arrow held / normal
    f[10] = s.box(12, 18, YELLOW, DARK)
    s.anims[0] = ((1, 2), (0, 7))
    for i in (1, 2, 3):
        s.anims[i] = ((2, 4), (3, 4)) * i
    s.anims[4], s.anims[5], s.anims[6] = ((4, 1),), ((5, 1),), ((6, 1),)
    s.anims[7] = ((7, 1), (8, 1))
    s.anims[8] = ((9, 1), (10, 1))
    return s


def badge_sheet():
    """/m12 (images in /m13): frame 111 marks a critical hit above its damage number."""
    s = simple(112, 1)
    s.frames[111] = s.box(26, 12, 0xFFFF8020, YELLOW, 'c', 0, -10)
    return s


def chapter_sheet():
    """/m15: chapter pictures on the world map and the stage title banners."""
    s = simple(32, 1)
    colours = [0xFF805030, 0xFF306080, 0xFF508030, 0xFF803060]
    for i in range(32):
        s.frames[i] = s.box(120, 28, colours[i % 4], GOLD)
    return s


# ---------------------------------------------------------------- world sheets

def actor_sheet(body, w=16, h=32, variants=()):
    """A figure anchored at its feet. Frames: 0 stand, 1 step, 2 attack, 3 hurt, 4-63 stand.
    Anims (as Actor uses them): 0 stand, 1 walk, 2 attack, 3 hurt; 4-99 walk in place."""
    s = Sheet(64, 100)
    head = min(10, h // 3)
    fig = s.image(w, h, [(w // 4, 0, w - w // 2, head, SKIN), (0, head, w, h - head - 6, body),
                         (1, h - 6, w // 2 - 2, 6, DARK), (w // 2 + 1, h - 6, w // 2 - 2, 6, DARK)])
    m = s.module(fig)
    weapon = s.module(s.image(14, 3, [(0, 0, 14, 3, LIGHT)]))
    hurt = s.module(s.image(w, h, [(0, 0, w, h, 0x80FF2020)]))
    stand = s.place(m, 'b')
    s.default_frame = stand
    s.frames[1] = s.place(m, 'b', 0, -1)
    s.frames[2] = stand + s.place(weapon, 'l', w // 2, -h // 2)
    s.frames[3] = stand + s.place(hurt, 'b')
    s.default_anim = ((0, 6), (1, 6))
    s.anims[0] = ((0, 12),)
    s.anims[2] = ((2, 8),)
    s.anims[3] = ((3, 4), (0, 4))
    s.variants = [{LIGHT: v} for v in variants]
    return s


def hero_sheet():
    """/s0: the hero; palette set n colours the weapon for weapon tier n."""
    tiers = [0xFFC0C0C0, 0xFF80E080, 0xFF80A0FF, 0xFFC080FF, 0xFFFFD040, 0xFFFF8040, 0xFFE0FFFF, 0xFFFF60C0]
    return actor_sheet(0xFF2050C0, 16, 32, tiers[1:])


def flash_sheet():
    """/s26: anim 0 a white flash over the screen, anim 1 the low-health red pulse."""
    s = actor_sheet(0xFF808080)
    s.frames[4] = s.tiled(400, 400, 0x60FFFFFF)
    s.frames[5] = s.tiled(400, 400, 0x38FF0000)
    s.frames[6] = ()
    s.anims[0] = ((4, 1),)
    s.anims[1] = ((5, 8), (6, 8))
    return s


def element_sheet():
    """/s34: frames 32-36 are the five element icons."""
    s = actor_sheet(0xFF60A0A0)
    for i, c in enumerate(ELEMENTS):
        s.frames[32 + i] = s.box(24, 24, c, DARK)
    return s


def light_sheet():
    """/s16: anims 22 and 38 are light shafts drawn along the top of stage 0."""
    s = actor_sheet(0xFF909030)
    s.frames[4] = s.box(40, 90, 0x30FFFFC0, None, 'tl', 20)
    s.frames[5] = s.box(40, 90, 0x28FFFFC0, None, 'tl', 24)
    s.anims[22] = s.anims[38] = ((4, 12), (5, 12))
    return s


def dialog_sheet():
    """/s46: dialogue box (frame 3), portraits (4-9), next-page marker (anim 10), message box
    opening (anim 22); every other anim is a potion icon (GameData.potionData[k][3] = 11-17),
    red for odd numbers, blue for even ones, purple for 17."""
    s = Sheet(16, 40)
    f = s.frames
    bottle = [(4, 0, 6, 3, LIGHT)]
    for i, c in enumerate((0xFFE03030, 0xFF3060E0, 0xFFA040C0)):
        f[i] = s.place(s.module(s.image(14, 16, bottle + [(1, 3, 12, 13, c)])), 'c')
    f[3] = s.box(320, 100, 0xB0101828, GOLD, 'bl')
    colours = [0xFF906040, 0xFF4070A0, 0xFFA04060, 0xFF60A060, 0xFF8060B0, 0xFFA0A040]
    for i, c in enumerate(colours):
        f[4 + i] = s.box(60, 90, c, DARK, 'b')
    f[10] = s.box(8, 8, YELLOW, DARK)
    f[11] = ()
    f[12] = s.box(80, 34, 0xC0101828, GOLD)
    f[13] = s.box(160, 66, 0xC0101828, GOLD)
    f[14] = s.box(240, 100, 0xC0101828, GOLD)
    s.default_frame = ()
    s.default_anim = None
    for i in range(40):
        s.anims[i] = ((i % 2 ^ 1, 1),)
    s.anims[17] = ((2, 1),)
    s.anims[10] = blink(10, 11, 8)
    s.anims[22] = ((12, 1), (13, 1), (14, 1))
    return s


def effect_sheet():
    """/so (images in /so2): frames 0-4 a growing ring, 5-9 the glow copies drawn over it."""
    s = simple(12, 1)
    for i in range(5):
        s.frames[i] = s.outline(40 + 30 * i, 40 + 30 * i, 0xFFFFF0C0)
        s.frames[5 + i] = s.box(20 + 20 * i, 20 + 20 * i, 0x20FFFFFF, None)
    return s


def flyer_sheet():
    """/sy (images in /sy2): two birds; anims 0-3 flap."""
    s = simple(4, 4)
    s.frames[0] = s.box(12, 4, DARK, None)
    s.frames[1] = s.box(8, 6, DARK, None)
    s.frames[2] = s.box(16, 5, DARK, None)
    s.frames[3] = s.box(10, 8, DARK, None)
    s.anims[0] = s.anims[1] = ((0, 6), (1, 6))
    s.anims[2] = s.anims[3] = ((2, 6), (3, 6))
    return s


def snow_sheet():
    """/sr: anim 0 a three-tick glint, anims 1 and 2 snow flakes."""
    s = simple(5, 3)
    s.frames[0] = s.box(1, 1, WHITE)
    s.frames[1] = s.box(3, 3, 0xC0FFFFFF)
    s.frames[2] = s.box(5, 5, 0x80FFFFFF)
    s.frames[3] = s.box(2, 2, WHITE)
    s.frames[4] = s.box(3, 3, LIGHT)
    s.anims[0] = ((0, 1), (1, 1), (2, 1))
    s.anims[1] = ((3, 1),)
    s.anims[2] = ((4, 1),)
    return s


TILES = ["floor", "wall", "door", "floor2", "water", "grass", "wood", "stone"]


def tileset_sheet():
    """Pack /47 entry 0: image 0 is a 128x32 atlas of 16x16 tiles, row by row:
    0 floor, 1 wall, 2 door/exit, 3 floor (other shade), 4 water, 5 grass, 6 wood, 7 stone,
    8-15 the same with a dark rim."""
    s = Sheet(1, 1)
    looks = {
        "floor": [(0, 0, 16, 16, 0xFF807060), (0, 0, 16, 1, 0xFF706050), (0, 0, 1, 16, 0xFF706050)],
        "wall": [(0, 0, 16, 16, 0xFF803828), (0, 7, 16, 1, 0xFF502010), (0, 15, 16, 1, 0xFF502010),
                 (8, 0, 1, 7, 0xFF502010), (3, 8, 1, 7, 0xFF502010), (12, 8, 1, 7, 0xFF502010)],
        "door": [(0, 0, 16, 16, 0xFF302010), (2, 1, 12, 15, 0xFFC09030), (11, 8, 2, 2, 0xFF302010)],
        "floor2": [(0, 0, 16, 16, 0xFF908070)],
        "water": [(0, 0, 16, 16, 0xFF2050A0), (2, 4, 6, 1, 0xFF80B0F0), (9, 11, 5, 1, 0xFF80B0F0)],
        "grass": [(0, 0, 16, 16, 0xFF408030), (3, 3, 1, 3, 0xFF60B040), (11, 9, 1, 3, 0xFF60B040)],
        "wood": [(0, 0, 16, 16, 0xFFA07040), (0, 5, 16, 1, 0xFF705030), (0, 11, 16, 1, 0xFF705030)],
        "stone": [(0, 0, 16, 16, 0xFF707078), (1, 1, 14, 14, 0xFF909098)],
    }
    rects = []
    for t in range(16):
        x, y = (t * 16) % 128, (t * 16) // 128 * 16
        rects += [(x + rx, y + ry, rw, rh, c) for rx, ry, rw, rh, c in looks[TILES[t % 8]]]
        if t >= 8:
            rects += [(x, y, 16, 1, DARK), (x, y + 15, 16, 1, DARK), (x, y, 1, 16, DARK), (x + 15, y, 1, 16, DARK)]
    img = s.image(128, 32, rects)
    s.frames[0] = s.place(s.module(img, 0, 0, 16, 16), 'tl')
    s.default_anim = ((0, 1),)
    return s


# ---------------------------------------------------------------- other resources

def sine_table():
    return respack.pack([b"".join(struct.pack("<i", round(256 * math.sin(2 * math.pi * i / 256))) for i in range(256))])


def midi(notes, program):
    """A one-track MIDI file playing the notes (key, length in 96ths of a beat) on one channel."""
    def var(n):
        out = [n & 0x7F]
        while n > 0x7F:
            n >>= 7
            out.insert(0, 0x80 | (n & 0x7F))
        return bytes(out)
    track = b"\0\xff\x51\x03\x07\xa1\x20" + b"\0" + bytes([0xC0, program])
    for key, length in notes:
        track += b"\0" + bytes([0x90, key, 80]) + var(length) + bytes([0x80, key, 0])
    track += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def sound_pack():
    tunes = [
        ([60, 64, 67, 72, 67, 64], 0),
        ([57, 60, 64, 60, 62, 59], 48),
        ([55, 59, 62, 67, 62, 59], 24),
        ([64, 62, 60, 62, 64, 64], 73),
        ([48, 55, 52, 55, 50, 55], 32),
    ]
    entries = [midi([(k, 96) for k in keys], prog) for keys, prog in tunes]
    return respack.pack(entries + [b""] * 11)


def png(w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def main():
    pairs = {}  # sheet file -> file holding its images (same images, no frames)

    def put(name, sheet, image_file=None):
        respack.write(name, sheet.build())
        if image_file:
            respack.write(image_file, sheet.images_only())
            pairs[name] = image_file

    put("m0", level_and_effects_sheet())
    put("m1", world_map_sheet())
    put("m2", title_back_sheet())
    put("m3", title_logo_sheet(), "m4")
    put("m6", boot_sheet())
    put("m7", banner_sheet())
    put("m8", ui_sheet(), "m9")
    put("m10", card_sheet())
    put("m11", button_sheet())
    put("m12", badge_sheet(), "m13")
    put("m14", glyph_sheet())
    put("m15", chapter_sheet())

    # sprite bank: sheet n binds the images of n+1 for these (u/GameScreen.loadStage)
    overlays = {5: 6, 14: 15, 24: 25, 26: 27, 29: 30, 32: 33, 35: 36, 44: 45}
    special = {0: hero_sheet, 16: light_sheet, 26: flash_sheet, 34: element_sheet, 46: dialog_sheet}
    bodies = [0xFFA03030, 0xFF30A030, 0xFF8030A0, 0xFFA07020, 0xFF207070, 0xFF606060, 0xFFA05080, 0xFF5060A0]
    for n in range(48):
        if n in overlays.values():
            continue
        if n in special:
            sheet = special[n]()
        else:
            size = [(16, 32), (16, 24), (24, 32), (20, 28)][n % 4]
            sheet = actor_sheet(bodies[n % len(bodies)], *size)
        put("s%d" % n, sheet, "s%d" % overlays[n] if n in overlays else None)

    put("so", effect_sheet(), "so2")
    put("sy", flyer_sheet(), "sy2")
    put("sr", snow_sheet())
    respack.write("47", respack.pack([tileset_sheet().build()]))
    respack.write("48", sine_table())
    respack.write("49", sound_pack())
    respack.write("logo1.png", png(96, 48, (0xFC, 0x94, 0x04)))
    respack.write("logo2.png", png(96, 48, (0x30, 0x60, 0xC0)))


if __name__ == "__main__":
    main()
