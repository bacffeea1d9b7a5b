package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Resources {
  static Image normalImage;
  static Image altImage;
  static byte[] data;
  static Image pinImage;

  // Little-endian: low byte first + high byte shifted left 8.
  static final short readShort(byte[] buffer, int offset) {
    return (short) ((buffer[offset + 1] & 255) * 256 + (buffer[offset] & 255));
  }

  // Reads until the buffer is full or the stream ends, as one read may return fewer bytes.
  static final void readAll(InputStream stream, byte[] buffer) throws IOException {
    int total = 0;
    int count;
    while ((count = stream.read(buffer, total, buffer.length - total)) > 0) {
      total += count;
    }
  }

  // Loads the /rmn resource: parses (len, bytes) pairs into normalImage, altImage,
  // and data (the animation definition blob), then loads /pf as pinImage and
  // parses the sprite tables.
  static final void load() {
    // /rmn is read into a 3200-byte buffer. It holds the normal image, the alt image and the data
    // blob, each preceded by a 2-byte length.
    byte[] buffer = new byte[3200];
    int offset = 0;
    String path = "/rmn";
    try {
      InputStream stream = path.getClass().getResourceAsStream(path);
      readAll(stream, buffer);
      stream.close();
      short length = readShort(buffer, offset);
      offset += 2;
      normalImage = Image.createImage(buffer, offset, length);
      offset += length;
      length = readShort(buffer, offset);
      offset += 2;
      altImage = Image.createImage(buffer, offset, length);
      offset += length;
      length = readShort(buffer, offset);
      offset += 2;
      data = new byte[length];
      System.arraycopy(buffer, offset, data, 0, length);
      pinImage = Image.createImage("/pf");
    } catch (Exception e) {
    }
    // This runs even if loading threw an exception; loadTables returns when data is null.
    SpriteTable.loadTables();
  }

  // Clips and draws one frame of an animation sprite, flipping when flagged.
  static final void drawSprite(int x, int y, int width, int height, int srcX, int srcY, int flags, Graphics g, char narrow) {
    // Shrinks and shifts the source so that parts left of or above the screen are cut off. A
    // mirrored source keeps srcX: in the mirrored sheet the shorter width alone drops the columns
    // that fall off the screen.
    if (x < 0) {
      width += x;
      if ((flags & 16384) == 0) {
        srcX -= x;
      }
      x = 0;
      if (width <= 0) {
        return;
      }
    }

    if (y < 0) {
      height += y;
      srcY -= y;
      y = 0;
      if (height <= 0) {
        return;
      }
    }

    g.setClip(x, y, width, height);
    // Flag 0x4000 draws from the mirrored sheet, so the source x is mirrored. For example, sheet
    // 64, srcX 5 and width 10 put the image 49 pixels left of x.
    if ((flags & 16384) != 0) {
      short sheetWidth = 64;
      if (narrow != 0) {
        sheetWidth = 60;
      }

      g.drawImage(altImage, x - (sheetWidth - srcX - width), y - srcY,
          Graphics.LEFT | Graphics.TOP);
    } else {
      g.drawImage(normalImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
    }
  }
}
