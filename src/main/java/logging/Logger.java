/*
 * Logging sink offering plain and levelled messages, plus report hooks for guest-login results and
 * ID binding.
 */
package logging;

public interface Logger {
    void debug(String tag, String message);

    void error(String tag, String message, String throwable);

    void log(int level, String tag, String message);

    void reportGuestLoginFailure(String reason, String deviceId);

    void reportGuestLoginSuccess(String uid, String accessToken, String deviceId);

    void reportAfIdBind(int status, String body, String afId);
}
