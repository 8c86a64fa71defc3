package licensing;

/**
 * Stand-in for the Play licence library's callback (the licence server cannot be had here).
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
