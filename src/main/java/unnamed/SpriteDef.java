/*
 * Holds one sprite type's parts, frame records and per-state frame lists.
 */
package unnamed;

class SpriteDef {
    short count;
    char originX;
    char partCount;
    short frameCount;
    short stateCount;
    CharRect[] parts;
    byte[][] frameData;
    short[][] stateData;
}
