#!/usr/bin/env python3
"""Writes the placeholder PNG drawables in src/main/res/drawable: one solid colour each, some
with a word in plain 5x7 block letters. Run from the project root: python3 tools/placeholder_png.py"""
import os
import struct
import zlib

FONT = {
    'A': ["01110", "10001", "10001", "11111", "10001", "10001", "10001"],
    'B': ["11110", "10001", "10001", "11110", "10001", "10001", "11110"],
    'C': ["01110", "10001", "10000", "10000", "10000", "10001", "01110"],
    'D': ["11110", "10001", "10001", "10001", "10001", "10001", "11110"],
    'E': ["11111", "10000", "10000", "11110", "10000", "10000", "11111"],
    'F': ["11111", "10000", "10000", "11110", "10000", "10000", "10000"],
    'G': ["01110", "10001", "10000", "10111", "10001", "10001", "01111"],
    'H': ["10001", "10001", "10001", "11111", "10001", "10001", "10001"],
    'I': ["01110", "00100", "00100", "00100", "00100", "00100", "01110"],
    'K': ["10001", "10010", "10100", "11000", "10100", "10010", "10001"],
    'L': ["10000", "10000", "10000", "10000", "10000", "10000", "11111"],
    'M': ["10001", "11011", "10101", "10101", "10001", "10001", "10001"],
    'N': ["10001", "11001", "10101", "10011", "10001", "10001", "10001"],
    'O': ["01110", "10001", "10001", "10001", "10001", "10001", "01110"],
    'P': ["11110", "10001", "10001", "11110", "10000", "10000", "10000"],
    'Q': ["01110", "10001", "10001", "10001", "10101", "10010", "01101"],
    'R': ["11110", "10001", "10001", "11110", "10100", "10010", "10001"],
    'S': ["01111", "10000", "10000", "01110", "00001", "00001", "11110"],
    'T': ["11111", "00100", "00100", "00100", "00100", "00100", "00100"],
    'U': ["10001", "10001", "10001", "10001", "10001", "10001", "01110"],
    'V': ["10001", "10001", "10001", "10001", "10001", "01010", "00100"],
    'W': ["10001", "10001", "10001", "10101", "10101", "10101", "01010"],
    'X': ["10001", "10001", "01010", "00100", "01010", "10001", "10001"],
    'Y': ["10001", "10001", "01010", "00100", "00100", "00100", "00100"],
    '1': ["00100", "01100", "00100", "00100", "00100", "00100", "01110"],
    '2': ["01110", "10001", "00001", "00010", "00100", "01000", "11111"],
    '3': ["11110", "00001", "00001", "01110", "00001", "00001", "11110"],
    '4': ["00010", "00110", "01010", "10010", "11111", "00010", "00010"],
    ' ': ["00000"] * 7,
}


def png(path, w, h, bg, word=None, fg=(255, 255, 255), scale=None):
    """Solid w x h RGB image of colour bg, with word centred in fg when given."""
    rows = [bytearray(bg * w) for _ in range(h)]
    if word:
        cols = len(word) * 6 - 1
        if scale is None:
            scale = max(1, min((w * 3 // 4) // cols, (h // 2) // 7))
        x0 = (w - cols * scale) // 2
        y0 = (h - 7 * scale) // 2
        for i, ch in enumerate(word):
            for gy, line in enumerate(FONT[ch]):
                for gx, bit in enumerate(line):
                    if bit == '1':
                        for y in range(y0 + gy * scale, y0 + (gy + 1) * scale):
                            for x in range(x0 + (i * 6 + gx) * scale, x0 + (i * 6 + gx + 1) * scale):
                                rows[y][3 * x:3 * x + 3] = bytes(fg)
    raw = b''.join(b'\x00' + bytes(r) for r in rows)

    def chunk(tag, data):
        c = tag + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)

    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n')
        f.write(chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)))
        f.write(chunk(b'IDAT', zlib.compress(raw, 9)))
        f.write(chunk(b'IEND', b''))


BLACK = (0, 0, 0)
GREY = (90, 90, 90)
GREEN = (30, 130, 50)
RED = (180, 30, 30)
BLUE = (30, 80, 170)
GOLD = (250, 200, 40)

# Sent to the receiver as whole screens.
SCREENS = {
    'please_wait': (1024, 768, BLUE, 'PLEASE WAIT'),
    'please_wait_720': (1280, 720, BLUE, 'PLEASE WAIT'),
    'ss_qg_android_xga': (1024, 768, GREEN, 'TAKE A SCREENSHOT'),
    'ss_qg_android_720': (1280, 720, GREEN, 'TAKE A SCREENSHOT'),
    'unload': (320, 240, GREY, 'LOADING'),
    'guide0': (320, 480, BLUE, 'STEP 1'),
    'guide1': (320, 480, GREEN, 'STEP 2'),
    'guide2': (320, 480, RED, 'STEP 3'),
}

# Icons beside a label: colour alone tells them apart, the type words help.
ICONS = {
    'ico_doc': ((40, 90, 200), 'DOC'),
    'ico_xls': ((30, 140, 60), 'XLS'),
    'ico_ppt': ((210, 90, 30), 'PPT'),
    'ico_txt': ((110, 110, 110), 'TXT'),
    'ico_pdf': ((190, 30, 30), 'PDF'),
    'folder_doc': ((60, 100, 180), None),
    'folder_photo': ((200, 150, 40), None),
    'ico_gardatix': ((0, 150, 160), None),
    'ico_mobishow': ((150, 60, 170), None),
    'ico_wepresent': ((220, 120, 0), None),
    'ico_wivia': ((60, 170, 90), None),
    'ico_wps': ((80, 80, 200), None),
    'ico_pctotv': ((170, 70, 70), None),
    'ico_mactivia': ((120, 120, 40), None),
    'ico_receiver': ((100, 100, 100), None),
}

# Image buttons with no text of their own: the word is the label, the colour the state.
BUTTONS = {
    'ico_back': (GREY, 'BACK'),
    'ico_play': (GREEN, 'PLAY'),
    'ico_stop': (RED, 'STOP'),
    'btn_connect': (BLUE, 'CONNECT'),
    'imgbtn_play': (GREEN, 'SHOW'),
    'ico_rotate': (GREY, 'ROTATE'),
    'ico_slideshow': (GREY, 'AUTO'),
    'ico_slideshow_enable': (GREEN, 'AUTO'),
    'ico_webslides': (GREY, 'WEB'),
    'ico_webslides_enable': (GREEN, 'WEB'),
    'ico_header_split': (BLUE, 'FULL'),
    'ico_header_split1': (BLUE, 'Q1'),
    'ico_header_split2': (BLUE, 'Q2'),
    'ico_header_split3': (BLUE, 'Q3'),
    'ico_header_split4': (BLUE, 'Q4'),
    'ico_favorite_on': (GOLD, 'FAV'),
    'ico_favorite_off': (GREY, 'FAV'),
}

if __name__ == '__main__':
    out = 'src/main/res/drawable'
    os.makedirs(out, exist_ok=True)
    for name, (w, h, bg, word) in SCREENS.items():
        png(os.path.join(out, name + '.png'), w, h, bg, word)
    for name, (bg, word) in ICONS.items():
        png(os.path.join(out, name + '.png'), 48, 48, bg, word, scale=2)
    for name, (bg, word) in BUTTONS.items():
        fg = BLACK if bg == GOLD else (255, 255, 255)
        png(os.path.join(out, name + '.png'), max(48, len(word) * 12 + 8), 40, bg, word, fg, scale=2)
