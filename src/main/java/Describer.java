// Describes an object for the error log
public final class Describer {

    public static String describeType(Object o) {
        return o == null ? "null" : o.getClass().getName();
    }

    public static String describeValue(Object o) {
        return String.valueOf(o);
    }
}
