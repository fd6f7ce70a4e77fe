#!/usr/bin/env python3
"""Generates the placeholder resources in src/main/resources (standard library only, deterministic).

Formats (see the readers in the Java sources):
  *.gfnt            BitmapFont(String): widths, ascent, descent, char codes, PNG, trailer
  properties.txt    writeUTF key/value pairs, ended by an empty key (MenuScreen.loadProperties)
  audio.dat,
  levels_bounce.bin archives read by readResourceEntry (offsets relative to the end of each header)
  *.png             flat placeholder sheets, sizes for scale 8 (canvas 128x160)
Run: python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- PNG
class Img:
    def __init__(self, w, h, fill=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def set(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c if len(c) == 4 else tuple(c) + (255,)

    def rect(self, x, y, w, h, c):
        for j in range(y, y + h):
            for i in range(x, x + w):
                self.set(i, j, c)

    def png(self):
        raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in self.px)
        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def dark(c, f=0.6):
    return tuple(int(v * f) for v in c[:3])


def tile(img, x, y, w, h, c, border=True):
    """A flat frame; frames of 6x6 and up get a 1px darker (or lighter, if c is dark) border inside."""
    img.rect(x, y, w, h, c)
    if border and w >= 6 and h >= 6:
        b = dark(c) if sum(c[:3]) > 150 else tuple(min(255, v + 90) for v in c[:3])
        img.rect(x, y, w, 1, b); img.rect(x, y + h - 1, w, 1, b)
        img.rect(x, y, 1, h, b); img.rect(x + w - 1, y, 1, h, b)


# ---------------------------------------------------------------- glyphs
# Own 3x5 pixel font in the style of 04b03. Cell of the small font: 9 rows, ascent 7 (baseline = row 6),
# capitals rows 2-6, x-height rows 3-6, descenders rows 7-8, lower-case accents rows 0-1.
# Entry: char -> (top row, rows separated by '|'). Codes 0-10 are BitmapFont's reserved glyphs.
GLYPHS = {
    'A': (2, '.#.|#.#|###|#.#|#.#'), 'B': (2, '##.|#.#|##.|#.#|##.'), 'C': (2, '.##|#..|#..|#..|.##'),
    'D': (2, '##.|#.#|#.#|#.#|##.'), 'E': (2, '###|#..|##.|#..|###'), 'F': (2, '###|#..|##.|#..|#..'),
    'G': (2, '.##|#..|#.#|#.#|.##'), 'H': (2, '#.#|#.#|###|#.#|#.#'), 'I': (2, '###|.#.|.#.|.#.|###'),
    'J': (2, '..#|..#|..#|#.#|.#.'), 'K': (2, '#.#|#.#|##.|#.#|#.#'), 'L': (2, '#..|#..|#..|#..|###'),
    'M': (2, '#...#|##.##|#.#.#|#...#|#...#'), 'N': (2, '#..#|##.#|#.##|#..#|#..#'),
    'O': (2, '.##.|#..#|#..#|#..#|.##.'), 'P': (2, '##.|#.#|##.|#..|#..'),
    'Q': (2, '.##.|#..#|#..#|#.#.|.#.#'), 'R': (2, '##.|#.#|##.|#.#|#.#'), 'S': (2, '.##|#..|.#.|..#|##.'),
    'T': (2, '###|.#.|.#.|.#.|.#.'), 'U': (2, '#.#|#.#|#.#|#.#|###'), 'V': (2, '#...#|#...#|#...#|.#.#.|..#..'),
    'W': (2, '#...#|#...#|#.#.#|##.##|#...#'), 'X': (2, '#.#|#.#|.#.|#.#|#.#'), 'Y': (2, '#.#|#.#|.#.|.#.|.#.'),
    'Z': (2, '###|..#|.#.|#..|###'),
    'a': (3, '.##|#.#|#.#|.##'), 'b': (2, '#..|##.|#.#|#.#|##.'), 'c': (3, '.##|#..|#..|.##'),
    'd': (2, '..#|.##|#.#|#.#|.##'), 'e': (3, '.##|###|#..|.##'), 'f': (2, '.##|#..|##.|#..|#..'),
    'g': (3, '.##|#.#|#.#|.##|..#|##.'), 'h': (2, '#..|##.|#.#|#.#|#.#'), 'i': (2, '#|.|#|#|#'),
    'j': (2, '.#|..|.#|.#|.#|.#|#.'), 'k': (2, '#..|#.#|##.|#.#|#.#'), 'l': (2, '#|#|#|#|#'),
    'm': (3, '##.#.|#.#.#|#.#.#|#.#.#'), 'n': (3, '##.|#.#|#.#|#.#'), 'o': (3, '.#.|#.#|#.#|.#.'),
    'p': (3, '##.|#.#|#.#|##.|#..|#..'), 'q': (3, '.##|#.#|#.#|.##|..#|..#'), 'r': (3, '#.#|##.|#..|#..'),
    's': (3, '.##|#..|..#|##.'), 't': (2, '.#.|###|.#.|.#.|.##'), 'u': (3, '#.#|#.#|#.#|.##'),
    'v': (3, '#...#|#...#|.#.#.|..#..'), 'w': (3, '#...#|#...#|#.#.#|.#.#.'), 'x': (3, '#.#|.#.|.#.|#.#'),
    'y': (3, '#.#|#.#|#.#|.##|..#|##.'), 'z': (3, '###|..#|.#.|###'),
    '0': (2, '###|#.#|#.#|#.#|###'), '1': (2, '.#.|##.|.#.|.#.|###'), '2': (2, '##.|..#|.#.|#..|###'),
    '3': (2, '##.|..#|.#.|..#|##.'), '4': (2, '#.#|#.#|###|..#|..#'), '5': (2, '###|#..|##.|..#|##.'),
    '6': (2, '###|#..|###|#.#|###'), '7': (2, '###|..#|.#.|.#.|.#.'), '8': (2, '###|#.#|###|#.#|###'),
    '9': (2, '###|#.#|###|..#|##.'),
    ' ': (2, '..'), '!': (2, '#|#|#|.|#'), '"': (2, '#.#|#.#'), '#': (2, '.#.#.|#####|.#.#.|#####|.#.#.'),
    '%': (2, '#.#|..#|.#.|#..|#.#'), '&': (2, '.#..|#.#.|.#..|#.#.|.#.#'), "'": (2, '#|#'),
    '(': (2, '.#|#.|#.|#.|.#'), ')': (2, '#.|.#|.#|.#|#.'), '*': (3, '#.#|.#.|#.#'), '+': (3, '.#.|###|.#.'),
    ',': (6, '.#|#.'), '-': (4, '##'), '.': (6, '#'), '/': (2, '..#|..#|.#.|#..|#..'), ':': (3, '#|.|#'),
    ';': (3, '.#|..|.#|#.'), '<': (2, '..#|.#.|#..|.#.|..#'), '=': (3, '###|...|###'),
    '>': (2, '#..|.#.|..#|.#.|#..'), '?': (2, '##.|..#|.#.|...|.#.'), '@': (2, '.##.|#.##|#.##|#...|.##.'),
    '[': (2, '##|#.|#.|#.|##'), ']': (2, '##|.#|.#|.#|##'), '_': (7, '###'),
    '\x00': (0, '..#|.#.'),                # acute
    '\x01': (0, '#..|.#.'),                # grave
    '\x02': (0, '.#.|#.#'),                # circumflex
    '\x03': (1, '#.#'),                    # diaeresis
    '\x04': (0, '.##|##.'),                # tilde
    '\x05': (7, '.#.|##.'),                # cedilla (drawn at the base letter's y)
    '\x06': (3, '..#|.#.|.#.|#..'),        # stroke
    '\x07': (3, '#|#|#|#'),                # dotless i (accented i)
    '\x08': (4, '.#.|...|.#.|#..|.##'),    # inverted question mark
    '\x09': (4, '#|.|#|#|#'),              # inverted exclamation mark
    '\x0a': (2, '.#.|#.#|##.|#.#|##.|#..'),  # sharp s
}
ASCII = [chr(c) for c in range(32, 127) if chr(c) in GLYPHS]


def glyph_pixels(ch, shift=0):
    top, pat = GLYPHS[ch]
    rows = pat.split('|')
    w = max(len(r) for r in rows)
    return w, [(x, top + shift + y) for y, r in enumerate(rows) for x, v in enumerate(r) if v == '#']


def draw_text(img, x, y, text, col, scale=1, shadow=(0, 0, 0)):
    """Draws text with the small font's glyphs (for labels on placeholder images). y = top of the cell."""
    for ch in text:
        w, pix = glyph_pixels(ch if ch in GLYPHS else '?')
        for c, d in ((shadow, 1), (col, 0)):
            if c is None:
                continue
            for px, py in pix:
                img.rect(x + (px + d) * scale, y + (py + d) * scale, scale, scale, c)
        x += (w + 1) * scale


def text_width(text, scale=1):
    return sum(glyph_pixels(c if c in GLYPHS else '?')[0] + 1 for c in text) * scale


def make_font(codes, ascent, descent, shift, colour, with_accents, has_lower_case, dotless, upper_only=False,
              sheet_width=128, gap=0):
    """codes: chars in glyph order. Glyph 37 is the fallback for unknown characters, so it is '?'.
    Each glyph is white-ish with a 1px black drop shadow; its width includes the shadow column and
    `gap` blank columns, and the letter spacing is -gap. The menu font has gap 1: the
    high-score table draws it with spacing -1."""
    codes = [c for c in codes if c != '?']
    codes.insert(37, '?')
    assert 38 <= len(codes) <= 127
    H = ascent + descent
    glyphs = []
    for ch in codes:
        src = ch.upper() if upper_only and 'a' <= ch <= 'z' else ch
        w, pix = glyph_pixels(src, shift)
        glyphs.append((w + 1 + gap, pix))
    # pack rows exactly as BitmapFont.splitRows does: greedy, a glyph that does not fit starts a new row
    rows, cur, rw = [], [], 0
    for i, (w, _) in enumerate(glyphs):
        if rw + w > sheet_width:
            rows.append(cur); cur, rw = [], 0
        cur.append(i); rw += w
    rows.append(cur)
    img = Img(sheet_width, len(rows) * H)
    for r, idxs in enumerate(rows):
        x = 0
        for i in idxs:
            w, pix = glyphs[i]
            for layer in (0, 1):
                for px, py in pix:
                    gx, gy = px + (1 - layer), py + (1 - layer)
                    if gx < w and 0 <= gy < H:
                        img.set(x + gx, r * H + gy, (0, 0, 0) if layer == 0 else colour)
            x += w
    png = img.png()
    out = struct.pack('>i', len(glyphs)) + bytes(w & 0xff for w, _ in glyphs)
    out += struct.pack('>bb', ascent, descent)
    out += struct.pack('>i', len(codes)) + bytes(ord(c) for c in codes)
    out += struct.pack('>i', len(png)) + png
    # trailer: withAccents, accentOffset, hasUpperCase, hasLowerCase, dotlessI, letterSpacing
    out += struct.pack('>?i???i', with_accents, 0, True, has_lower_case, dotless, -gap)
    return out


# ---------------------------------------------------------------- archives
def archive(entries):
    """Table of (s16 name length, name, s32 offset, s32 size), then the blobs in table order.
    offset counts from the byte after the entry's size field to the start of its blob."""
    table_len = sum(2 + len(n) + 8 for n, _ in entries)
    out, pos, data_pos = b'', 0, 0
    for name, data in entries:
        pos += 2 + len(name) + 8
        out += struct.pack('>h', len(name)) + name.encode('ascii') + struct.pack('>ii', table_len - pos + data_pos, len(data))
        data_pos += len(data)
    return out + b''.join(d for _, d in entries)


# ---------------------------------------------------------------- MIDI
def vlq(n):
    b = [n & 0x7f]
    while n > 0x7f:
        n >>= 7
        b.insert(0, (n & 0x7f) | 0x80)
    return bytes(b)


def midi(notes, programs, tempo=500000):
    """Type 0 Standard MIDI File, 96 ticks per quarter. notes: (start, length, channel, key, velocity)."""
    ev = []
    for t, l, ch, key, vel in notes:
        ev.append((t, 1, bytes([0x90 | ch, key, vel])))
        ev.append((t + l, 0, bytes([0x80 | ch, key, 0])))
    ev.sort(key=lambda e: (e[0], e[1]))
    trk = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big')
    for ch, prog in sorted(programs.items()):
        trk += b'\x00' + bytes([0xc0 | ch, prog])
    now = 0
    for t, _, data in ev:
        trk += vlq(t - now) + data
        now = t
    trk += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def seq(keys, step, ch=0, vel=100, start=0, length=None):
    return [(start + i * step, length or step, ch, k, vel) for i, k in enumerate(keys)]


def sounds():
    melody = [72, 76, 79, 76, 74, 77, 81, 77, 72, 76, 79, 84, 83, 79, 74, 72]
    bass = [48, 48, 53, 53, 48, 48, 43, 48]
    return [
        ('click', midi(seq([84], 12), {0: 13})),
        ('theme', midi(seq(melody, 48, 0, 96, 0, 44) + seq(bass, 96, 1, 80, 0, 90), {0: 80, 1: 33})),
        ('lostlife', midi(seq([67, 63, 60], 36), {0: 80})),
        ('levelup', midi(seq([72, 76, 79, 84], 18), {0: 80})),
        ('bonus', midi(seq([84, 88], 18), {0: 9})),
        ('invader', midi(seq([60], 24), {0: 81})),
        ('bomb', midi(seq([36, 49], 24, 9, 120), {})),
        ('gameover', midi(seq([67, 66, 65, 64, 60], 48), {0: 80})),
        ('fall', midi(seq([79, 76, 72, 67], 12), {0: 13})),
        ('blast', midi(seq([38, 57], 18, 9, 120), {})),
        ('drop', midi(seq([48], 24), {0: 33})),
        ('clear', midi(seq([72, 79, 84], 16), {0: 9})),
        ('land', midi(seq([41], 24, 9, 110), {})),
        ('shoot', midi(seq([88, 84], 8), {0: 80})),
        ('bounce', midi(seq([76], 12), {0: 13})),
        ('stick', midi(seq([69], 10), {0: 115})),
    ]


# ---------------------------------------------------------------- Bounce levels
def levels():
    """80 maps of 9 columns; rows, tougher invaders and X bumpers grow with the level. Maps are mirrored."""
    maps, seen = [], set()
    for n in range(80):
        seed = 12345 + n * 7919
        while True:
            state = [seed]
            def rnd():
                state[0] = (state[0] * 1103515245 + 12345) & 0x7fffffff
                return (state[0] >> 8) / float(1 << 23)
            rows = min(9, 3 + n // 8)
            p_empty = max(0.12, 0.40 - n * 0.004)
            p_x = 0.0 if n < 6 else min(0.10, 0.02 + n * 0.001)
            p2 = min(0.40, n * 0.006)
            p1 = min(0.35, 0.08 + n * 0.005)
            lines = []
            for y in range(rows):
                half = []
                for x in range(5):
                    r = rnd()
                    if r < p_empty:
                        c = '-'
                    elif r < p_empty + p_x:
                        c = 'X'
                    elif r < p_empty + p_x + p2:
                        c = '2'
                    elif r < p_empty + p_x + p2 + p1:
                        c = '1'
                    else:
                        c = '0'
                    half.append(c)
                lines.append(''.join(half + half[3::-1]))
            if not any(c in '012' for c in ''.join(lines)):
                lines[0] = lines[0][:4] + '0' + lines[0][5:]
            text = ''.join(l + '\n' for l in lines)
            if text not in seen:
                break
            seed += 1
        seen.add(text)
        maps.append(('%03d.txt' % n, text.encode('ascii')))
    return maps


# ---------------------------------------------------------------- properties
L = ('EN', 'FR', 'IT', 'DE', 'ES')
TEXTS = {
    'G_NEW_GAME': ('New game', 'Nouvelle partie', 'Nuova partita', 'Neues Spiel', 'Nueva partida'),
    'G_CONTINUE_GAME': ('Continue', 'Continuer', 'Continua', 'Fortsetzen', 'Continuar'),
    'G_INSTRUCTIONS': ('Instructions', 'Instructions', 'Istruzioni', 'Anleitung', 'Instrucciones'),
    'G_VOLUME': ('Volume', 'Volume', 'Volume', 'Lautstärke', 'Volumen'),
    'G_SOUND_IS_OFF': ('Sound is off', 'Son coupé', 'Audio spento', 'Ton aus', 'Sonido apagado'),
    'G_HIGHSCORES': ('High scores', 'Meilleurs scores', 'Record', 'Bestenliste', 'Récords'),
    'G_ABOUT_GAME': ('About', 'À propos', 'Informazioni', 'Über das Spiel', 'Acerca de'),
    'G_CANCEL_CHOICE': ('Choose game', 'Choisir un jeu', 'Scegli gioco', 'Spiel wählen', 'Elegir juego'),
    'G_EXIT_GAME': ('Exit', 'Quitter', 'Esci', 'Beenden', 'Salir'),
    'G_GET_MORE_GAMES': ('More games', 'Plus de jeux', 'Altri giochi', 'Mehr Spiele', 'Más juegos'),
    'G_QUIT': ('Are you sure you want to quit?', 'Voulez-vous vraiment quitter?', 'Vuoi davvero uscire?',
               'Willst du wirklich beenden?', '¿Seguro que quieres salir?'),
    'G_YES': ('Yes', 'Oui', 'Sì', 'Ja', 'Sí'),
    'G_NO': ('No', 'Non', 'No', 'Nein', 'No'),
    'G_LANDSCAPE': ('Landscape mode not supported.', 'Mode paysage non pris en charge.',
                    'Modalità orizzontale non supportata.', 'Querformat wird nicht unterstützt.',
                    'Modo horizontal no compatible.'),
    'G_ENTER_NAME': ('Enter your name', 'Entrez votre nom', 'Inserisci il nome', 'Name eingeben', 'Escribe tu nombre'),
    'G_DONE': ('Done', 'OK', 'Fatto', 'Fertig', 'Hecho'),
    'G_CANCEL': ('Cancel', 'Annuler', 'Annulla', 'Abbrechen', 'Cancelar'),
    'G_GMG': ('Quit and open the browser to get more games?', 'Quitter et ouvrir le navigateur pour plus de jeux?',
              'Uscire e aprire il browser per altri giochi?', 'Beenden und den Browser für mehr Spiele öffnen?',
              '¿Salir y abrir el navegador para más juegos?'),
    'G_CONNECTION_ERROR': ('Connection error', 'Erreur de connexion', 'Errore di connessione', 'Verbindungsfehler',
                           'Error de conexión'),
    'G_ERASE_WARNING': ('Starting a new game will erase the saved game.',
                        'Une nouvelle partie effacera la partie sauvegardée.',
                        'Una nuova partita cancellerà quella salvata.',
                        'Ein neues Spiel löscht das gespeicherte Spiel.',
                        'Una nueva partida borrará la partida guardada.'),
    'G_START_NEW': ('Start new', 'Nouvelle', 'Nuova', 'Neu starten', 'Nueva'),
    'G_USE_SAVED': ('Use saved', 'Reprendre', 'Riprendi', 'Fortsetzen', 'Continuar'),
    'G_INGAME_QUIT': ('Quit the game? Unsaved progress will be lost.',
                      'Quitter la partie? Les progrès non sauvegardés seront perdus.',
                      'Uscire dalla partita? I progressi non salvati andranno persi.',
                      'Spiel beenden? Nicht gespeicherter Fortschritt geht verloren.',
                      '¿Salir de la partida? Se perderá el progreso no guardado.'),
    'G_TOP': ('Best', 'Record', 'Record', 'Rekord', 'Récord'),
    'G_ADSELL': ('Thanks for playing!', "Merci d'avoir joué!", 'Grazie per aver giocato!', 'Danke fürs Spielen!',
                 '¡Gracias por jugar!'),
    'G_UPSELL': ('Get the full version for more levels!', 'Version complète: plus de niveaux!',
                 'Versione completa: più livelli!', 'Vollversion: mehr Level!', 'Versión completa: ¡más niveles!'),
    'G_SCORE': ('Score', 'Score', 'Punti', 'Punkte', 'Puntos'),
    'G_LIVES': ('Lives', 'Vies', 'Vite', 'Leben', 'Vidas'),
    'G_LEVEL': ('Level', 'Niveau', 'Livello', 'Level', 'Nivel'),
    'G_GAME_OVER': ('Game over', 'Partie terminée', 'Fine partita', 'Spiel vorbei', 'Fin del juego'),
    'G_LOST_LIFE': ('Life lost!', 'Vie perdue!', 'Vita persa!', 'Leben verloren!', '¡Vida perdida!'),
    'G_LEVEL_COMPLETE': ('Level complete!', 'Niveau terminé!', 'Livello completato!', 'Level geschafft!',
                         '¡Nivel completado!'),
    'G_PRESS_FIRE': ('Press fire', 'Appuyez sur Tir', 'Premi Fuoco', 'Drücke Feuer', 'Pulsa Disparo'),
    'G_NEW_HIGH_SCORE': ('New high score!', 'Nouveau record!', 'Nuovo record!', 'Neuer Rekord!', '¡Nuevo récord!'),
}

ABOUT = {  # one-line description per language; the About page is name, 'Version *', description, credits
    'Blast': (('A bubble shooter.', 'Un jeu de tir de bulles.', 'Uno sparabolle.', 'Ein Blasen-Shooter.',
               'Un juego de disparar burbujas.')),
    'Bounce': (('Break the invaders with the ball.', 'Cassez les envahisseurs avec la balle.',
                'Distruggi gli invasori con la palla.', 'Zerschlage die Invasoren mit dem Ball.',
                'Rompe los invasores con la bola.')),
    'Drop': (('Line up the falling tiles.', 'Alignez les pièces qui tombent.', 'Allinea le tessere che cadono.',
              'Reihe die fallenden Steine auf.', 'Alinea las fichas que caen.')),
}
VERSION = ('Version', 'Version', 'Versione', 'Version', 'Versión')
CREDITS = ('Placeholder graphics and sounds.', 'Graphismes et sons provisoires.', 'Grafica e suoni provvisori.',
           'Platzhalter für Grafik und Ton.', 'Gráficos y sonidos provisionales.')

# Instruction pages: PAGES[game][language] = list of pages, each a list of lines; '<tag>' lines show sprites
PAGES = {
    'Bounce': {
        'EN': [['Move the wheel with Left and Right.', '<bb_bat>',
                'When the ball waits on the wheel, press Fire to launch it.',
                'Keep the ball in play: bounce it back up with the wheel.', '0 pauses the game.'],
               ['Hit the invaders with the ball. Some break with one hit, others need two or three.', '<bb_bubbles>',
                'X bumpers cannot be destroyed. The ball bounces off them.', '<bb_bumper>',
                'Destroy all invaders to complete the level.'],
               ['Catch the falling items with the wheel.', '<bb_bonus>', 'Bonus coin: extra points.',
                '<bb_expand>', 'Expand: a wider wheel.', '<bb_contract>', 'Danger: the wheel shrinks.',
                '<bb_destructor>', 'Spell ball: your ball becomes a fire ball.'],
               ['You start with 5 lives. You lose one when the ball falls past the wheel.',
                'Every 5000 points give an extra life.', 'Good luck!']],
        'FR': [['Déplacez la roue avec Gauche et Droite.', '<bb_bat>',
                'Quand la balle attend sur la roue, appuyez sur Tir pour la lancer.',
                'Gardez la balle en jeu : renvoyez-la avec la roue.', '0 met le jeu en pause.'],
               ["Touchez les envahisseurs avec la balle. Certains cèdent en un coup, d'autres en deux ou trois.",
                '<bb_bubbles>', 'Les butoirs X sont indestructibles. La balle rebondit dessus.', '<bb_bumper>',
                'Détruisez tous les envahisseurs pour finir le niveau.'],
               ['Attrapez les objets qui tombent avec la roue.', '<bb_bonus>', 'Pièce bonus : des points en plus.',
                '<bb_expand>', 'Agrandir : une roue plus large.', '<bb_contract>', 'Danger : la roue rétrécit.',
                '<bb_destructor>', 'Balle magique : votre balle devient une boule de feu.'],
               ['Vous commencez avec 5 vies. Vous en perdez une quand la balle passe sous la roue.',
                'Une vie en plus tous les 5000 points.', 'Bonne chance !']],
        'IT': [['Muovi la ruota con Sinistra e Destra.', '<bb_bat>',
                'Quando la palla aspetta sulla ruota, premi Fuoco per lanciarla.',
                'Tieni la palla in gioco: respingila con la ruota.', '0 mette in pausa.'],
               ['Colpisci gli invasori con la palla. Alcuni si rompono con un colpo, altri ne vogliono due o tre.',
                '<bb_bubbles>', 'I respingenti X sono indistruttibili. La palla ci rimbalza sopra.', '<bb_bumper>',
                'Distruggi tutti gli invasori per completare il livello.'],
               ['Prendi con la ruota gli oggetti che cadono.', '<bb_bonus>', 'Moneta bonus: punti extra.',
                '<bb_expand>', 'Allarga: una ruota più larga.', '<bb_contract>', 'Pericolo: la ruota si restringe.',
                '<bb_destructor>', 'Palla magica: la tua palla diventa una palla di fuoco.'],
               ['Inizi con 5 vite. Ne perdi una quando la palla cade oltre la ruota.',
                'Ogni 5000 punti ottieni una vita in più.', 'Buona fortuna!']],
        'DE': [['Bewege das Rad mit Links und Rechts.', '<bb_bat>',
                'Wenn der Ball auf dem Rad wartet, drücke Feuer, um ihn abzuschießen.',
                'Halte den Ball im Spiel: Schlag ihn mit dem Rad zurück.', '0 pausiert das Spiel.'],
               ['Triff die Invasoren mit dem Ball. Manche brechen nach einem Treffer, andere brauchen zwei oder drei.',
                '<bb_bubbles>', 'X-Puffer sind unzerstörbar. Der Ball prallt an ihnen ab.', '<bb_bumper>',
                'Zerstöre alle Invasoren, um das Level zu schaffen.'],
               ['Fange die fallenden Gegenstände mit dem Rad.', '<bb_bonus>', 'Bonusmünze: Extrapunkte.',
                '<bb_expand>', 'Vergrößern: ein breiteres Rad.', '<bb_contract>', 'Gefahr: Das Rad schrumpft.',
                '<bb_destructor>', 'Zauberball: Dein Ball wird zum Feuerball.'],
               ['Du beginnst mit 5 Leben. Du verlierst eines, wenn der Ball am Rad vorbeifällt.',
                'Alle 5000 Punkte gibt es ein Extraleben.', 'Viel Glück!']],
        'ES': [['Mueve la rueda con Izquierda y Derecha.', '<bb_bat>',
                'Cuando la bola espera sobre la rueda, pulsa Disparo para lanzarla.',
                'Mantén la bola en juego: devuélvela con la rueda.', '0 pausa el juego.'],
               ['Golpea a los invasores con la bola. Algunos caen con un golpe, otros necesitan dos o tres.',
                '<bb_bubbles>', 'Los topes X son indestructibles. La bola rebota en ellos.', '<bb_bumper>',
                'Destruye todos los invasores para completar el nivel.'],
               ['Atrapa con la rueda los objetos que caen.', '<bb_bonus>', 'Moneda extra: puntos de bonificación.',
                '<bb_expand>', 'Ampliar: una rueda más ancha.', '<bb_contract>', 'Peligro: la rueda se encoge.',
                '<bb_destructor>', 'Bola mágica: tu bola se convierte en bola de fuego.'],
               ['Empiezas con 5 vidas. Pierdes una cuando la bola cae más allá de la rueda.',
                'Cada 5000 puntos ganas una vida extra.', '¡Buena suerte!']],
    },
    'Blast': {
        'EN': [['Blast the hoodies!', '<hoodies>', 'Left and Right aim the arrow. Fire shoots the next hoodie.',
                'It bounces off the side walls and sticks to the hoodies at the top.'],
               ['When 3 or more hoodies of one colour touch, they are blasted.', 'Hoodies left hanging fall down.',
                'Every few shots the rows come down one step. If the hoodies reach the bottom, the game is over.',
                '0 pauses the game.'],
               ['Specials:', '<specials>', '<joker>', 'Joker: counts as any colour.', '<bombster>',
                'Bombster: blasts all its neighbours, but not a granny.', '<copper>', 'Copper: blasts the whole row he sticks in, but not doom or granny.'],
               ['<granny>', 'Granny: free her by blasting the hoodies around her. She falls down for a bonus.',
                '<doom>', 'Doom: a block that cannot be blasted. Cut it loose so that it drops, or use a bombster.']],
        'FR': [['Faites exploser les hoodies !', '<hoodies>',
                'Gauche et Droite orientent la flèche. Tir lance le hoodie suivant.',
                'Il rebondit sur les murs et se colle aux hoodies du haut.'],
               ['Quand 3 hoodies ou plus de la même couleur se touchent, ils explosent.',
                'Les hoodies qui ne tiennent plus à rien tombent.',
                "Après quelques tirs, les rangées descendent d'un cran. Si les hoodies atteignent le bas, la partie est finie.",
                '0 met le jeu en pause.'],
               ['Spéciaux :', '<specials>', '<joker>', "Joker : compte comme n'importe quelle couleur.", '<bombster>',
                'Bombster : fait exploser tous ses voisins, sauf une mamie.', '<copper>',
                'Flic : fait exploser toute la rangée où il se colle, sauf Doom et la mamie.'],
               ['<granny>', "Mamie : libérez-la en faisant exploser les hoodies autour d'elle. "
                'Elle tombe et rapporte un bonus.', '<doom>',
                "Doom : un bloc indestructible. Détachez-le pour qu'il tombe, ou utilisez un bombster."]],
        'IT': [['Fai esplodere gli hoodie!', '<hoodies>',
                'Sinistra e Destra orientano la freccia. Fuoco spara il prossimo hoodie.',
                'Rimbalza sulle pareti e si attacca agli hoodie in alto.'],
               ['Quando 3 o più hoodie dello stesso colore si toccano, esplodono.', 'Gli hoodie rimasti appesi cadono.',
                'Ogni pochi tiri le file scendono di un passo. Se gli hoodie arrivano in fondo, la partita finisce.',
                '0 mette in pausa.'],
               ['Speciali:', '<specials>', '<joker>', 'Jolly: vale come qualsiasi colore.', '<bombster>',
                'Bombster: fa esplodere tutti i vicini, tranne la nonna.', '<copper>',
                'Poliziotto: fa esplodere tutta la fila in cui si attacca, tranne Doom e la nonna.'],
               ['<granny>', 'Nonna: liberala facendo esplodere gli hoodie intorno a lei. Cade e ti dà un bonus.',
                '<doom>', 'Doom: un blocco indistruttibile. Staccalo perché cada, oppure usa un bombster.']],
        'DE': [['Sprenge die Hoodies!', '<hoodies>',
                'Links und Rechts richten den Pfeil aus. Feuer schießt den nächsten Hoodie.',
                'Er prallt von den Seitenwänden ab und bleibt an den Hoodies oben hängen.'],
               ['Berühren sich 3 oder mehr Hoodies einer Farbe, werden sie gesprengt.',
                'Hoodies ohne Halt fallen herunter.',
                'Alle paar Schüsse rücken die Reihen eine Stufe nach unten. Erreichen die Hoodies den Boden, ist das Spiel vorbei.',
                '0 pausiert das Spiel.'],
               ['Spezialteile:', '<specials>', '<joker>', 'Joker: zählt als jede Farbe.', '<bombster>',
                'Bombster: sprengt alle Nachbarn, nur keine Oma.', '<copper>',
                'Polizist: sprengt die ganze Reihe, in der er hängen bleibt, außer Doom und Oma.'],
               ['<granny>', 'Oma: Befreie sie, indem du die Hoodies um sie herum sprengst. '
                'Sie fällt herunter und bringt einen Bonus.', '<doom>',
                'Doom: ein unzerstörbarer Block. Schneide ihn los, damit er fällt, oder nimm einen Bombster.']],
        'ES': [['¡Revienta los hoodies!', '<hoodies>',
                'Izquierda y Derecha apuntan la flecha. Disparo lanza el siguiente hoodie.',
                'Rebota en las paredes y se pega a los hoodies de arriba.'],
               ['Cuando se tocan 3 o más hoodies del mismo color, revientan.', 'Los hoodies que quedan colgando caen.',
                'Cada pocos disparos las filas bajan un paso. Si los hoodies llegan abajo, se acaba la partida.',
                '0 pausa el juego.'],
               ['Especiales:', '<specials>', '<joker>', 'Comodín: vale por cualquier color.', '<bombster>',
                'Bombster: revienta a todos sus vecinos, menos a la abuela.', '<copper>',
                'Policía: revienta toda la fila en la que se pega, salvo Doom y la abuela.'],
               ['<granny>', 'Abuela: libérala reventando los hoodies que la rodean. Cae y da un bonus.',
                '<doom>', 'Doom: un bloque indestructible. Suéltalo para que caiga, o usa un bombster.']],
    },
    'Drop': {
        'EN': [['A column of three tiles falls.',
                'Left and Right move it. Fire or Up cycle its tiles. Down drops it.',
                'Line up 3 or more tiles of one colour across, down or diagonally to clear them. '
                'The tiles above fall down. Chains score more.',
                'Each level is faster. The game ends when a column reaches the top.', '0 pauses the game.'],
               ['Special tiles:', '<zapper>', 'Zapper: removes every tile of the colour it lands on.', '<skull>',
                'Skull: never matches. Only a bomb or a depth charge removes it.', '<joker>',
                'Joker: matches any colour.'],
               ['<depthcharge>', 'Depth charge: clears its column below it.', '<bomb>',
                'Bomb: clears the tiles around it.']],
        'FR': [['Une colonne de trois pièces tombe.',
                'Gauche et Droite la déplacent. Tir ou Haut fait tourner ses pièces. Bas la lâche.',
                "Alignez 3 pièces ou plus de la même couleur, à l'horizontale, à la verticale ou en diagonale, "
                'pour les effacer. Les pièces au-dessus tombent. Les réactions en chaîne rapportent plus.',
                "Chaque niveau est plus rapide. La partie se termine quand une colonne atteint le haut.",
                '0 met le jeu en pause.'],
               ['Pièces spéciales :', '<zapper>',
                'Zappeur : efface toutes les pièces de la couleur sur laquelle il tombe.', '<skull>',
                "Crâne : ne s'aligne jamais. Seule une bombe ou une grenade sous-marine l'efface.", '<joker>',
                'Joker : va avec toutes les couleurs.'],
               ['<depthcharge>', "Grenade sous-marine : vide sa colonne en dessous d'elle.", '<bomb>',
                "Bombe : efface les pièces autour d'elle."]],
        'IT': [['Cade una colonna di tre tessere.',
                'Sinistra e Destra la spostano. Fuoco o Su ruotano le tessere. Giù la fa cadere.',
                'Allinea 3 o più tessere dello stesso colore in orizzontale, in verticale o in diagonale per '
                'eliminarle. Le tessere sopra cadono. Le catene valgono di più.',
                'Ogni livello è più veloce. La partita finisce quando una colonna arriva in cima.', '0 mette in pausa.'],
               ['Tessere speciali:', '<zapper>', 'Zapper: elimina tutte le tessere del colore su cui cade.', '<skull>',
                'Teschio: non si allinea mai. Solo una bomba o una carica di profondità lo eliminano.', '<joker>',
                'Jolly: vale come qualsiasi colore.'],
               ['<depthcharge>', 'Carica di profondità: svuota la colonna sotto di sé.', '<bomb>',
                'Bomba: elimina le tessere intorno.']],
        'DE': [['Eine Säule aus drei Steinen fällt.',
                'Links und Rechts bewegen sie. Feuer oder Hoch tauschen die Steine durch. Runter lässt sie fallen.',
                'Bilde waagerecht, senkrecht oder diagonal Reihen aus 3 oder mehr Steinen einer Farbe, um sie '
                'abzuräumen. Die Steine darüber rutschen nach. Kettenreaktionen bringen mehr Punkte.',
                'Jedes Level ist schneller. Das Spiel endet, wenn eine Säule oben ankommt.', '0 pausiert das Spiel.'],
               ['Spezialsteine:', '<zapper>', 'Zapper: entfernt alle Steine der Farbe, auf der er landet.', '<skull>',
                'Totenkopf: passt nie. Nur eine Bombe oder eine Wasserbombe entfernt ihn.', '<joker>',
                'Joker: passt zu jeder Farbe.'],
               ['<depthcharge>', 'Wasserbombe: räumt ihre Spalte unter sich ab.', '<bomb>',
                'Bombe: räumt die Steine um sich herum ab.']],
        'ES': [['Cae una columna de tres fichas.',
                'Izquierda y Derecha la mueven. Disparo o Arriba rotan sus fichas. Abajo la deja caer.',
                'Alinea 3 o más fichas del mismo color en horizontal, vertical o diagonal para eliminarlas. '
                'Las fichas de arriba caen. Las cadenas dan más puntos.',
                'Cada nivel es más rápido. La partida acaba cuando una columna llega arriba.', '0 pausa el juego.'],
               ['Fichas especiales:', '<zapper>', 'Zapper: elimina todas las fichas del color sobre el que cae.',
                '<skull>', 'Calavera: nunca combina. Solo una bomba o una carga de profundidad la eliminan.',
                '<joker>', 'Comodín: combina con cualquier color.'],
               ['<depthcharge>', 'Carga de profundidad: vacía su columna por debajo.', '<bomb>',
                'Bomba: elimina las fichas de su alrededor.']],
    },
}
LANGUAGE_NAMES = (('M_ENGLISH_ML', 'English'), ('M_FRENCH_ML', 'Français'), ('M_ITALIAN_ML', 'Italiano'),
                  ('M_GERMAN_ML', 'Deutsch'), ('M_SPANISH_ML', 'Español'))


def utf(s):
    """DataOutputStream.writeUTF: u16 length + modified UTF-8 (same as UTF-8 without NUL and outside the BMP)."""
    assert '\0' not in s and all(ord(c) < 0x10000 for c in s)
    b = s.encode('utf-8')
    assert len(b) < 65536
    return struct.pack('>H', len(b)) + b


def properties():
    pairs = []
    for key, values in TEXTS.items():
        pairs += [(key + '_' + lang, v) for lang, v in zip(L, values)]
    for game, descs in ABOUT.items():
        for i, lang in enumerate(L):
            pairs.append((game + 'AboutText_' + lang,
                          '\r\n'.join([game, VERSION[i] + ' *', descs[i], CREDITS[i]])))
    for game, langs in PAGES.items():
        counts = set(len(p) for p in langs.values())
        assert len(counts) == 1, game
        for lang in L:
            for n, page in enumerate(langs[lang]):
                pairs.append((game + str(n) + '_' + lang, '\r\n'.join(page)))
    pairs += list(LANGUAGE_NAMES)
    return b''.join(utf(k) + utf(v) for k, v in pairs) + utf('')


# ---------------------------------------------------------------- images
def triangle(img, ox, oy, direction, c):
    """A flat triangle in a 9x9 frame pointing left/right/up/down."""
    for i in range(5):
        for j in range(4 - i, 5 + i):
            x, y = {'up': (j, 2 + i), 'down': (j, 6 - i), 'left': (2 + i, j), 'right': (6 - i, j)}[direction]
            img.set(ox + x, oy + y, c)


def images():
    out = {}
    img = Img(100, 40, (30, 30, 70, 255)); tile(img, 0, 0, 100, 40, (30, 30, 70))
    draw_text(img, (100 - text_width('GAMES', 2)) // 2, 2, 'GAMES', (255, 255, 255), 2)
    draw_text(img, (100 - text_width('Blast Bounce Drop')) // 2, 26, 'Blast Bounce Drop', (255, 220, 120))
    out['splash_1.png'] = img
    img = Img(128, 160, (20, 20, 20, 255)); tile(img, 0, 0, 128, 160, (20, 20, 20))
    draw_text(img, (128 - text_width('Placeholder')) // 2, 76, 'Placeholder', (200, 200, 200))
    out['splash_2.png'] = img
    out['menubg.png'] = Img(128, 160, (40, 30, 70, 255))
    img = Img(18, 18)
    triangle(img, 0, 0, 'left', (255, 210, 0)); triangle(img, 9, 0, 'right', (255, 160, 0))
    triangle(img, 0, 9, 'up', (120, 230, 255)); triangle(img, 9, 9, 'down', (70, 180, 255))
    out['arrows.png'] = img
    img = Img(9, 9); tile(img, 0, 0, 9, 9, (230, 230, 230)); triangle(img, 0, 0, 'left', (60, 60, 60))
    out['menu_icon.png'] = img
    img = Img(100, 32); tile(img, 0, 0, 100, 16, (70, 50, 110)); tile(img, 0, 16, 100, 16, (150, 110, 220))
    out['options.png'] = img
    img = Img(198, 40)  # 66 wide: the best-score label ('Record:' and 7 digits) is 62
    for i, (name, c) in enumerate((('BLAST', (200, 60, 60)), ('BOUNCE', (50, 150, 70)), ('DROP', (60, 100, 200)))):
        tile(img, i * 66, 0, 66, 40, c)
        draw_text(img, i * 66 + (66 - text_width(name, 2)) // 2, 2, name, (255, 255, 255), 2)
    out['buttons.png'] = img
    img = Img(128, 7, (20, 50, 20, 255)); img.rect(0, 0, 128, 1, (50, 100, 50)); img.rect(0, 6, 128, 1, (50, 100, 50))
    out['hud.png'] = img

    # bounce.png: the frame rectangles of BounceGame2's scale 8 sheet
    b = Img(78, 55)
    for i, c in enumerate([(255, 200, 0), (255, 140, 0), (255, 90, 40), (220, 50, 30), (255, 255, 150), (255, 220, 90)]):
        tile(b, i * 11, 0, 11, 11, c)                                   # explosions: 3 x 2 frames
    for i, c in enumerate([(220, 40, 40), (240, 140, 30), (240, 220, 40)]):
        tile(b, i * 9, 11, 9, 9, c)                                     # invader: 3 hits, 2 hits, 1 hit
    for i, c in enumerate([(255, 255, 255), (255, 230, 180), (255, 200, 120), (230, 150, 80), (180, 100, 60)]):
        tile(b, 27 + i * 9, 11, 9, 9, c)                                # burst
    for i, c in enumerate([(130, 210, 255), (100, 180, 240), (70, 150, 225), (40, 120, 210)]):
        tile(b, i * 4, 20, 4, 4, c)                                     # wheel
    for d in range(10):
        draw_text(b, 16 + d * 5 + 1, 20 + 1 - 2, str(d), (255, 255, 255))  # digits 5x7 (glyph rows 2-6)
    draw_text(b, 66 + 1, 20 + 1 - 3, 'x', (255, 255, 255))             # multiplier 5x7
    tile(b, 71, 20, 7, 7, (60, 200, 90))                               # 1-up 7x7
    b.rect(0, 24, 1, 4, (200, 200, 230))                               # vertical link
    b.rect(1, 24, 3, 1, (230, 200, 200))                               # horizontal link
    tile(b, 0, 28, 6, 6, (245, 245, 245)); tile(b, 6, 28, 6, 6, (255, 100, 20))   # ball, fire ball
    items = [(255, 210, 0), (255, 240, 120), (170, 80, 255), (210, 150, 255), (40, 200, 80), (120, 240, 150),
             (40, 200, 220), (140, 235, 245), (230, 30, 30), (255, 120, 120)]
    for i, c in enumerate(items):
        tile(b, 12 + i * 6, 28, 6, 6, c)                                # bonus, spell, expand, spare, danger
    for i, c in enumerate([(255, 170, 200), (240, 130, 180), (220, 90, 160), (200, 60, 140)]):
        tile(b, 6 + i * 4, 34, 4, 4, c)                                 # alternative wheel
    tile(b, 0, 38, 9, 9, (150, 150, 160))                              # boom = X bumper
    tile(b, 22, 34, 11, 11, (255, 255, 255)); tile(b, 33, 34, 11, 11, (200, 200, 220))  # boom blast
    tile(b, 54, 47, 24, 8, (80, 160, 255))                             # bat
    out['bounce.png'] = b
    out['bounce_bg.png'] = Img(128, 153, (12, 14, 40, 255))
    img = Img(12, 12); tile(img, 0, 0, 12, 12, (200, 120, 60)); out['host_2_left.png'] = img
    img = Img(12, 12); tile(img, 0, 0, 12, 12, (60, 120, 200)); out['host_2_right.png'] = img

    def labelled(img, x, y, size, c, letter):
        tile(img, x, y, size, size, c)
        if letter:
            ink = (0, 0, 0) if sum(c) > 400 else (255, 255, 255)
            draw_text(img, x + (size - 3) // 2, y + (size - 5) // 2 - 2, letter, ink, 1, None)
    colours = [(220, 50, 50), (50, 190, 70), (60, 100, 230), (240, 210, 40), (170, 70, 210)]
    # columns.png: 11 frames of 10x10, 8 per row: 6 colours, zapper, skull, joker, depth charge, bomb
    img = Img(80, 20)
    for i, (c, l) in enumerate(zip(colours + [(50, 200, 210), (255, 255, 170), (70, 70, 70), (240, 240, 240),
                                             (30, 50, 100), (25, 25, 25)], '      ZSJDB')):
        labelled(img, (i % 8) * 10, (i // 8) * 10, 10, c, l.strip())
    out['columns.png'] = img
    # blast.png: 12x12 tiles, 5 per row: 6 hoodies, joker, doom, copper, granny; bombster 2 frames at (0,24)
    img = Img(60, 36)
    for i, (c, l) in enumerate(zip(colours + [(250, 140, 30), (240, 240, 240), (35, 35, 35), (40, 60, 160),
                                             (220, 170, 200)], '      JDCG')):
        labelled(img, (i % 5) * 12, (i // 5) * 12, 12, c, l.strip())
    labelled(img, 0, 24, 12, (25, 25, 25), 'B'); labelled(img, 12, 24, 12, (255, 120, 0), 'B')
    out['blast.png'] = img
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    small = [chr(c) for c in range(11)] + ASCII
    files['04b038px.gfnt'] = make_font(small, 7, 2, 0, (255, 255, 255), True, True, True, gap=1)
    caps = ['\x08', '\x09', '\x0a'] + ASCII
    files['ErnestReg10pxCaps.gfnt'] = make_font(caps, 6, 2, -1, (255, 236, 140), False, False, False, True)
    files['properties.txt'] = properties()
    files['audio.dat'] = archive(sounds())
    files['levels_bounce.bin'] = archive(levels())
    for name, img in images().items():
        files[name] = img.png()
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-24s %7d' % (name, len(data)))


if __name__ == '__main__':
    main()
