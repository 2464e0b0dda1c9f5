/* Stand-in for the Xray core library's callback (libv2ray): told when the core starts and stops. */
package libv2ray;

public interface CoreCallbackHandler {
    void startup();

    void shutdown();
}
