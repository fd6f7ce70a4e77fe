import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public Image image;
    private int tileWidth;
    public int ascent;
    public int descent;
    private int height;
    public int accentOffset;
    public int letterSpacing;
    public boolean dotlessI;
    public boolean withAccents;
    public boolean hasUpperCase;
    public boolean hasLowerCase;
    public int[] charWidths;
    public byte[] charMap;
    public int[] lineOffsets;
    public int[] lineCounts;
    public int[][] glyphPos;
    private int maxLineWidth;
    private LayoutSpec lastStyle;
    public Vector lines;
    private String lastText;
    private byte[][] glyphCodes;
    private int[] tmpPos;

    public BitmapFont(final String s) {
        this.letterSpacing = -1;
        this.hasUpperCase = true;
        this.hasLowerCase = true;
        this.tmpPos = new int[2];
        try {
            final InputStream resourceAsStream = Resources.getResourceAsStream(s);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final int[] widths = new int[dataInputStream.readInt()];
            for (int i = 0; i < widths.length; ++i) {
                widths[i] = dataInputStream.readByte();
            }
            final int glyphAscent = dataInputStream.readByte();
            final int glyphDescent = dataInputStream.readByte();
            this.lastText = "";
            final byte[] map = new byte[dataInputStream.readInt()];
            for (int j = 0; j < map.length; ++j) {
                map[j] = dataInputStream.readByte();
            }
            final byte[] imageData = new byte[dataInputStream.readInt()];
            readFully(resourceAsStream, imageData, 0, imageData.length);
            final Image image = Image.createImage(imageData, 0, imageData.length);
            this.withAccents = false;
            this.hasUpperCase = true;
            this.hasLowerCase = true;
            this.dotlessI = false;
            try {
                this.withAccents = dataInputStream.readBoolean();
                this.accentOffset = dataInputStream.readInt();
                this.hasUpperCase = dataInputStream.readBoolean();
                this.hasLowerCase = dataInputStream.readBoolean();
                this.dotlessI = dataInputStream.readBoolean();
                this.letterSpacing = dataInputStream.readInt();
            }
            catch (Exception ex) {}
            resourceAsStream.close();
            this.image = image;
            this.tileWidth = image.getWidth();
            this.ascent = glyphAscent;
            this.descent = glyphDescent;
            this.height = this.ascent + this.descent;
            this.charWidths = widths;
            this.charMap = map;
            this.splitRows();
            for (int k = 1; k < widths.length; ++k) {
                widths[k] += widths[k - 1];
            }
            this.computeGlyphPositions();
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // the offset argument is not used: reading always starts at index 0
    private static void readFully(final InputStream stream, final byte[] buffer, final int offset, final int length) {
        try {
            final int end = length + 0;
            int position = 0;
            for (int read = 0; position != end && read != -1; read = stream.read(buffer, position, end - position), position += read) {}
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public BitmapFont(final Image image, final int ascent, final int descent, final int[] charWidths, final byte[] charMap, final boolean withAccents, final int accentOffset, final int[] lineOffsets, final int[] lineCounts, final int[][] glyphPos, final boolean hasUpperCase, final boolean hasLowerCase, final boolean dotlessI) {
        this.letterSpacing = -1;
        this.hasUpperCase = true;
        this.hasLowerCase = true;
        this.tmpPos = new int[2];
        this.image = image;
        this.tileWidth = image.getWidth();
        this.ascent = ascent;
        this.descent = descent;
        this.height = this.ascent + this.descent;
        this.charWidths = charWidths;
        this.charMap = charMap;
        this.lineOffsets = lineOffsets;
        this.lineCounts = lineCounts;
        this.lastText = "";
        this.dotlessI = dotlessI;
        this.withAccents = withAccents;
        this.accentOffset = accentOffset;
        this.glyphPos = glyphPos;
        this.hasUpperCase = hasUpperCase;
        this.hasLowerCase = hasLowerCase;
    }

    private void splitRows() {
        final Vector rowWidths = new Vector<Integer>();
        final Vector rowCounts = new Vector<Integer>();
        int rowWidth = 0;
        int rowCount = 0;
        int i = 0;
        while (true) {
            if (i < this.charWidths.length && rowWidth + this.charWidths[i] <= this.tileWidth) {
                rowWidth += this.charWidths[i];
                ++rowCount;
                ++i;
                continue;
            }
            rowWidths.addElement(new Integer(rowWidth));
            rowCounts.addElement(new Integer(rowCount));
            rowCount = (rowWidth = 0);
            if (i >= this.charWidths.length) {
                break;
            }
        }
        this.lineOffsets = new int[rowWidths.size()];
        for (int j = 0; j < this.lineOffsets.length; ++j) {
            this.lineOffsets[j] = (Integer)rowWidths.elementAt(j);
        }
        this.lineCounts = new int[rowCounts.size()];
        for (int k = 0; k < this.lineCounts.length; ++k) {
            this.lineCounts[k] = (Integer)rowCounts.elementAt(k);
        }
    }

    private void computeGlyphPositions() {
        this.glyphPos = new int[this.charMap.length][3];
        for (byte b = 0; b < this.glyphPos.length; ++b) {
            if (b > 0) {
                this.glyphPos[b][2] = this.charWidths[b] - this.charWidths[b - 1];
            }
            else {
                this.glyphPos[b][2] = this.charWidths[0];
            }
            this.tmpPos[0] = 0;
            this.tmpPos[1] = 0;
            int x = this.charWidths[b];
            int row = 0;
            while (x > this.tileWidth) {
                x = x - this.tileWidth + (this.tileWidth - this.lineOffsets[row]);
                ++row;
            }
            this.tmpPos[0] = x - this.glyphPos[b][2];
            this.tmpPos[1] = row * (this.ascent + this.descent);
            this.glyphPos[b][0] = this.tmpPos[0];
            this.glyphPos[b][1] = this.tmpPos[1];
        }
    }

    private void drawGlyph(final Graphics graphics, final byte glyph, final int x, final int y) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, this.glyphPos[glyph][2], this.ascent + this.descent);
        graphics.drawImage(this.image, x - this.glyphPos[glyph][0], y - this.glyphPos[glyph][1], 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawText(final Graphics graphics, final String s, int x, int y, final LayoutSpec layoutSpec) {
        final int width = layoutSpec.width;
        final int horizontalAlign = layoutSpec.getHorizontalAlign();
        final int verticalAlign = layoutSpec.getVerticalAlign();
        final int fillMode = layoutSpec.getFillMode();
        final int lineSpacing = layoutSpec.lineSpacing;
        switch (fillMode) {
            case 0: {
                y -= this.ascent;
                break;
            }
            case 48: {
                y -= (this.ascent + this.descent) / 2;
                break;
            }
            case 16: {
                y -= this.ascent + this.descent;
                break;
            }
        }
        if (width < Integer.MAX_VALUE) {
            this.wrapText(s, layoutSpec);
            final int lastLine = this.lines.size() - 1;
            int blockHeight = lastLine * (layoutSpec.lineSpacing + this.ascent + this.descent) + this.ascent + this.descent;
            switch (verticalAlign) {
                case 4: {
                    y -= blockHeight;
                    break;
                }
                case 8: {
                    y -= blockHeight / 2;
                    break;
                }
            }
            int charOffset = 0;
            final Enumeration<String> elements = (Enumeration<String>)this.lines.elements();
            while (elements.hasMoreElements()) {
                final String line = elements.nextElement();
                int lineX = x;
                switch (horizontalAlign) {
                    case 1: {
                        lineX = x - this.measureWidth(line, layoutSpec);
                        break;
                    }
                    case 2: {
                        lineX = x - this.measureWidth(line, layoutSpec) / 2;
                        break;
                    }
                }
                this.drawLine(graphics, line, lineX, y, layoutSpec, charOffset);
                charOffset += line.length();
                y += lineSpacing + this.ascent + this.descent;
            }
        }
        else {
            int lineX = x;
            if (this.lastStyle != layoutSpec || this.lastText != s) {
                this.prepareGlyphs(s);
            }
            switch (horizontalAlign) {
                case 1: {
                    lineX = x - this.measureWidth(s, layoutSpec);
                    break;
                }
                case 2: {
                    lineX = x - this.measureWidth(s, layoutSpec) / 2;
                    break;
                }
            }
            switch (verticalAlign) {
                case 4: {
                    y -= this.ascent + this.descent;
                    break;
                }
                case 8: {
                    y -= (this.ascent + this.descent) / 2;
                    break;
                }
            }
            this.drawLine(graphics, s, lineX, y, layoutSpec, 0);
        }
        this.lastStyle = layoutSpec;
        this.lastText = s;
    }

    public final int getTextWidth(final String s, final LayoutSpec layoutSpec) {
        this.wrapText(s, layoutSpec);
        return this.maxLineWidth;
    }

    private final void rebuildText(final Vector lines) {
        final StringBuffer sb = new StringBuffer();
        final Enumeration<String> enumeration = (Enumeration<String>)lines.elements();
        while (enumeration.hasMoreElements()) {
            sb.append(enumeration.nextElement());
        }
        this.prepareGlyphs(sb.toString());
    }

    private final void prepareGlyphs(final String s) {
        final int length = s.length();
        if (this.glyphCodes == null || length > this.glyphCodes.length) {
            this.glyphCodes = new byte[length][3];
        }
        for (int i = 0; i < length; ++i) {
            this.glyphCodes[i][0] = this.glyphIndex(s.charAt(i));
            if (this.withAccents) {
                byte accent;
                if ((accent = charClass(s.charAt(i))) >= 0) {
                    this.glyphCodes[i][1] = this.glyphIndex((char)charClass(s.charAt(i)));
                }
                else {
                    this.glyphCodes[i][1] = -1;
                }
                final char baseChar = this.baseChar(s.charAt(i));
                if ((baseChar >= 'A' && baseChar <= 'Z') || (baseChar == 'i' && !this.dotlessI) || (baseChar >= 'a' && baseChar <= 'z' && charClass(s.charAt(i)) == 5)) {
                    switch (charClass(s.charAt(i))) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            this.glyphCodes[i][2] = (byte)(-this.descent);
                            break;
                        }
                        case 5: {
                            this.glyphCodes[i][2] = (byte)(0 - this.accentOffset);
                            break;
                        }
                        default: {
                            this.glyphCodes[i][2] = 0;
                            break;
                        }
                    }
                }
                else {
                    this.glyphCodes[i][2] = 0;
                }
            }
            else {
                this.glyphCodes[i][1] = -1;
            }
        }
    }

    public void wrapText(final String s, final LayoutSpec layoutSpec) {
        if (layoutSpec.width < Integer.MAX_VALUE && this.lastText.equals(s) && this.lastStyle == layoutSpec) {
            return;
        }
        if (layoutSpec.width == Integer.MAX_VALUE) {
            this.maxLineWidth = 0;
            this.updateMaxWidth(s, layoutSpec);
            return;
        }
        final int width = layoutSpec.width;
        this.maxLineWidth = 0;
        final Vector wordList = new Vector<String>();
        int i = 0;
        while (i < s.length()) {
            final StringBuffer sb = new StringBuffer();
            while (i < s.length() && s.charAt(i) != ' ') {
                sb.append(s.charAt(i));
                ++i;
            }
            wordList.addElement(sb.toString());
            ++i;
        }
        final Vector<String> wrapped = new Vector<String>();
        StringBuffer line = new StringBuffer();
        if (wordList.size() > 0) {
            final Enumeration<String> enumeration = wordList.elements();
            String word = enumeration.nextElement();
            while (true) {
                if (this.measureWidth(String.valueOf(line) + " " + word, layoutSpec) < width || line.length() == 0) {
                    if (line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(word);
                    if (enumeration.hasMoreElements()) {
                        // line-break tokens end the current line
                        for (word = enumeration.nextElement(); word.equals("\\n") || (word.length() > 0 && word.charAt(0) == '\n'); ) {
                            final String finished = line.toString();
                            wrapped.addElement(finished);
                            this.updateMaxWidth(finished, layoutSpec);
                            line = new StringBuffer();
                            // a newline joined to a word leaves that word; a last token leaves none
                            word = word.length() > 1 && word.charAt(0) == '\n' ? word.substring(1) : (enumeration.hasMoreElements() ? enumeration.nextElement() : null);
                            if (word == null) {
                                break;
                            }
                        }
                        if (word != null) {
                            continue;
                        }
                    }
                    else {
                        word = null;
                    }
                }
                final String string = line.toString();
                wrapped.addElement(string);
                this.updateMaxWidth(string, layoutSpec);
                if (word == null) {
                    break;
                }
                line = new StringBuffer();
            }
        }
        this.lines = wrapped;
        this.lastStyle = layoutSpec;
        this.lastText = s;
        this.rebuildText(wrapped);
    }

    private void updateMaxWidth(final String s, final LayoutSpec layoutSpec) {
        final int measureWidth;
        if ((measureWidth = this.measureWidth(s, layoutSpec)) > this.maxLineWidth) {
            this.maxLineWidth = measureWidth;
        }
    }

    private void drawLine(final Graphics graphics, final String s, int x, final int y, final LayoutSpec layoutSpec, final int start) {
        final int letterSpacing = layoutSpec.letterSpacing;
        for (int i = 0; i < s.length(); ++i) {
            final byte glyph = this.glyphCodes[start + i][0];
            this.drawGlyph(graphics, glyph, x, y);
            if (this.glyphCodes[start + i][1] >= 0) {
                final byte accent = this.glyphCodes[start + i][1];
                final int glyphX = x;
                final int accentY;
                this.drawGlyph(graphics, accent, glyphX + (this.glyphPos[glyph][2] - this.glyphPos[accent][2]) / 2, (accentY = y + this.glyphCodes[start + i][2]) + this.accentOffset);
            }
            x += this.glyphPos[glyph][2] + letterSpacing;
        }
    }

    private int measureWidth(final String s, final LayoutSpec layoutSpec) {
        final int letterSpacing = layoutSpec.letterSpacing;
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            width += this.glyphPos[this.glyphIndex(s.charAt(i))][2];
            if (i > 0) {
                width += letterSpacing;
            }
        }
        return width;
    }

    private byte glyphIndex(char c) {
        switch (c = this.baseChar(c)) {
            case 191: {
                c = '\b';
                break;
            }
            case 161: {
                c = '\t';
                break;
            }
            case 223: {
                c = '\n';
                break;
            }
        }
        for (int i = 0; i < this.charMap.length; ++i) {
            if (this.charMap[i] == c) {
                return (byte)i;
            }
        }
        return 37;
    }

    private char baseChar(final char c) {
        switch (c) {
            case 192:
            case 193:
            case 194:
            case 195:
            case 196: {
                return 'A';
            }
            case 224:
            case 225:
            case 226:
            case 227:
            case 228: {
                return 'a';
            }
            case 200:
            case 201:
            case 202:
            case 203: {
                return 'E';
            }
            case 232:
            case 233:
            case 234:
            case 235: {
                return 'e';
            }
            case 204:
            case 205:
            case 206:
            case 207: {
                return 'I';
            }
            case 236:
            case 237:
            case 238:
            case 239: {
                if (!this.dotlessI) {
                    return 'i';
                }
                return '\u0007';
            }
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 216: {
                return 'O';
            }
            case 242:
            case 243:
            case 244:
            case 245:
            case 246:
            case 248: {
                return 'o';
            }
            case 217:
            case 218:
            case 219:
            case 220: {
                return 'U';
            }
            case 249:
            case 250:
            case 251:
            case 252: {
                return 'u';
            }
            case 209: {
                return 'N';
            }
            case 241: {
                return 'n';
            }
            case 199: {
                return 'C';
            }
            case 231: {
                return 'c';
            }
            default: {
                return c;
            }
        }
    }

    private static byte charClass(final char c) {
        switch (c) {
            case 224:
            case 232:
            case 236:
            case 242:
            case 249: {
                return 1;
            }
            case 225:
            case 233:
            case 237:
            case 243:
            case 250: {
                return 0;
            }
            case 226:
            case 234:
            case 238:
            case 244:
            case 251: {
                return 2;
            }
            case 227:
            case 241:
            case 245: {
                return 4;
            }
            case 228:
            case 235:
            case 239:
            case 246:
            case 252: {
                return 3;
            }
            case 192:
            case 200:
            case 204:
            case 210:
            case 217: {
                return 1;
            }
            case 193:
            case 201:
            case 205:
            case 211:
            case 218: {
                return 0;
            }
            case 194:
            case 202:
            case 206:
            case 212:
            case 219: {
                return 2;
            }
            case 195:
            case 209:
            case 213: {
                return 4;
            }
            case 196:
            case 203:
            case 207:
            case 214:
            case 220: {
                return 3;
            }
            case 231:
            case 199: {
                return 5;
            }
            case 248:
            case 216: {
                return 6;
            }
            default: {
                return -1;
            }
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
