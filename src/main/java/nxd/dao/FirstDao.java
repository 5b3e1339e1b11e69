package nxd.dao;

import org.apache.log4j.Logger;

import nxd.cache.Cache;
import nxd.session.SessionDao;
import nxd.session.SessionDaoFactory;

/**
 * Base of the DAOs: logger, change notices, search keywords and paging.
 */
public class FirstDao {

    /**
     * getClass() gives each subclass a logger under its own class name.
     */
    protected Logger log = Logger.getLogger(getClass());
    protected Cache cache = Cache.getInstance();
    public SearchOption search_option = new SearchOption();
    /**
     * Paging starts at page 1, with 20 rows per page.
     */
    public int limit = 20;
    public int page = 1;
    protected SessionDao sessionDao = SessionDaoFactory.create();
}
