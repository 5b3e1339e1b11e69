package nxd.session;

public class SessionDaoFactory {

    /**
     * Returns a new SessionDao on every call; nothing is cached or shared between callers.
     */
    public static SessionDao create() {
        return new SessionDao();
    }
}
