/*
 * A key and its value, as MapUtils.of and the installer's status messages take them.
 */
package unnamed;

public final class ParamPair {
    public final Object first;
    public final Object second;

    public ParamPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
