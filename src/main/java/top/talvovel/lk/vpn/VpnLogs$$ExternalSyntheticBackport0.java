/*
 * Static helpers that build hash codes and a text form from component values. Each hash method
 * combines its arguments left to right as h*31 plus the next hash, and Objects.hashCode gives 0
 * for null. The text method pairs semicolon-separated names with values by index. Example: values
 * {1, "a"}, names "id;name" and type Foo give Foo[id=1, name=a].
 */
package top.talvovel.lk.vpn;

import java.util.Objects;

public final class VpnLogs$$ExternalSyntheticBackport0 {
    public static int m(int first, long second, Object third, Object fourth) {
        return (((((first * 31) + Long.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }

    public static int m(Object first, Object second) {
        return (Objects.hashCode(first) * 31) + Objects.hashCode(second);
    }

    public static int m(boolean flag, int number, Object first, Object second, Object third, Object fourth) {
        return (((((((((Boolean.hashCode(flag) * 31) + number) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }

    public static String m(Object[] values, Class type, String names) {
        String[] split = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(type.getSimpleName()).append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]).append("=").append(values[i]);
            if (i != (split.length - 1)) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
