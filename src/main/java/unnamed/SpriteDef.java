package unnamed;

class SpriteDef {
    short count;
    char originX;
    char originY;
    short boxWidth;
    short boxHeight;
    CharRect[] parts;
    byte[][] frameData;
    short[][] stateData;
}
