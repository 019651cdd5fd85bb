package github.nisrulz.qreader;

/**
 * Stand-in for QREader's listener (the library is not served): receives the decoded text.
 */
public interface QRDataListener {

    void onDetected(String data);
}
