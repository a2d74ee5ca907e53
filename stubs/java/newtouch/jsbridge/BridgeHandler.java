// A stand-in for the newtouch JS bridge (newtouch.jsbridge, not served), not the real library.
// A native handler the page calls by name: data is the string the page sent (JSON as a rule),
// function carries the answer back to the page.
package newtouch.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
