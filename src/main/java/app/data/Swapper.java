package app.data;

/**
 * Maps indices across a swap of two positions.
 */
class Swapper {

    private final int a;
    private final int b;

    Swapper(int a, int b) {
        this.a = a;
        this.b = b;
    }

    int find(int index) {
        if (index == a)
            return b;
        if (index == b)
            return a;
        return index;
    }
}
