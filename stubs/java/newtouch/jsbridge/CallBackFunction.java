// A stand-in for the newtouch JS bridge (newtouch.jsbridge, not served), not the real library.
// The answer channel of one bridge call: what is passed to onCallBack goes back to the other side.
package newtouch.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
