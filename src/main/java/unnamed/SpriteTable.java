/*
 * Parses the one animation definition held in Resources.data into the tables slot named by its
 * first byte. The blob holds index, originX, count and partCount as single bytes, then frameCount
 * and stateCount as 16-bit little-endian values. After these come partCount four-byte rectangles,
 * frameCount length-prefixed byte arrays, and stateCount length-prefixed arrays of 16-bit values.
 */
package unnamed;

public class SpriteTable {
  static SpriteDef[] tables = new SpriteDef[3];

  // Loads one animation definition from Resources.data and releases the streamed byte buffer.
  static final void loadTables() {
    int offset = 0;
    byte[] data;
    if ((data = Resources.data) == null) {
      return;
    }

    int index = data[offset++] & 255;
    // If the slot is already filled, it returns early and Resources.data is kept.
    if (tables[index] != null) {
      return;
    }

    SpriteDef def = tables[index] = new SpriteDef();
    def.originX = (char) (data[offset++] & 255);
    def.count = (short) (data[offset++] & 255);
    def.partCount = (char) (data[offset++] & 255);
    def.frameCount = Resources.readShort(data, offset);
    offset += 2;
    def.stateCount = Resources.readShort(data, offset);
    offset += 2;
    def.parts = new CharRect[def.partCount];

    int i;
    for (i = 0; i < def.partCount; ++i) {
      def.parts[i] = new CharRect();
      def.parts[i].x = (char) (data[offset++] & 255);
      def.parts[i].y = (char) (data[offset++] & 255);
      def.parts[i].w = (char) (data[offset++] & 255);
      def.parts[i].h = (char) (data[offset++] & 255);
    }

    def.frameData = new byte[def.frameCount][];

    for (i = 0; i < def.frameCount; ++i) {
      short length = Resources.readShort(data, offset);
      offset += 2;
      def.frameData[i] = new byte[length];
      System.arraycopy(data, offset, def.frameData[i], 0, length);
      offset += length;
    }

    def.stateData = new short[def.stateCount][];

    for (i = 0; i < def.stateCount; ++i) {
      short length = Resources.readShort(data, offset);
      offset += 2;
      // The prefix counts bytes, so a prefix of 6 gives 3 values.
      def.stateData[i] = new short[length / 2];

      for (int j = 0; j < length / 2; ++j) {
        def.stateData[i][j] = Resources.readShort(data, offset);
        offset += 2;
      }
    }

    Resources.data = null;
  }
}
