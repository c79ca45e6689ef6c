package mobi.melsanex.util;

/**
 * Two values held together, such as an item and the JSON it is updated from.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
