/*
 * Stand-in for go.Seq, the Go mobile runtime class of the Xray core library (libv2ray), which no
 * registry here serves. The runtime only needs the application context before the first call.
 */
package go;

public abstract class Seq {
    private static Object context;

    public static void setContext(Object context) {
        Seq.context = context;
    }
}
