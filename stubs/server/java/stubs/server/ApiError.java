package stubs.server;

/**
 * Part of the stand-in game server (see GameServer).
 * <p>
 * A failed request: the HTTP status and the plain text the client shows to the user.
 */
public class ApiError extends RuntimeException {
    public final int status;

    public ApiError(int status, String message) {
        super(message);
        this.status = status;
    }
}
