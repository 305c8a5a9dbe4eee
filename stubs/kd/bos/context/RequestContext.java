// Stand-in for the host platform's request context: the user the host logged in.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long userId;

    public static RequestContext get() {
        return CURRENT;
    }

    /** What the host does at log-in (the example, tests). */
    public static void login(long userId) {
        CURRENT.userId = userId;
    }

    public long getCurrUserId() {
        return userId;
    }
}
