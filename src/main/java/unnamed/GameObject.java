package unnamed;

/** A text: a list of 16-bit characters with a length. TextRenderer reads and writes the characters. */
final class GameObject {
    char[] chars;
    int length;

    GameObject() {
        this(16, 0);
    }

    /** A text with room for capacity characters; flags is not used by the text itself. */
    GameObject(int capacity, int flags) {
        chars = new char[capacity];
    }

    void setLength(int length) {
        if (length > chars.length) {
            char[] grown = new char[length];
            System.arraycopy(chars, 0, grown, 0, this.length);
            chars = grown;
        }
        this.length = length;
    }

    int size() {
        return length;
    }

    public String toString() {
        return new String(chars, 0, length);
    }
}
