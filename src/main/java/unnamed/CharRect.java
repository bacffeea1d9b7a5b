/*
 * Stores a rectangle's position and size as four unsigned 16-bit char fields.
 */
package unnamed;

class CharRect {

    char x;
    char y;
    char w;
    char h;
}
