/*
 * Reads and writes custom categories in the category_custom table and the domains assigned to them
 * in category_domain. Each method opens its own connection from DaoUtil.get_db_cfg and closes it
 * before returning, so calls share no connection state. Delete, insert and the domain methods
 * clear the named cache entries "category" and "category_domain" after writing, so later readers
 * rebuild from the tables. System categories cannot be deleted, and new names must pass validation
 * before they are inserted.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.CategoryData;
import nxd.data.CategoryDomainData;
import nxd.lib.Database;
import nxd.lib.NetworkUtils;
import nxd.lib.Query;
import database.lib.Strings;
import database.lib.Convert;

/**
 * The log and cache fields used below are inherited from FirstDao.
 */
public class CategoryCustomDao extends FirstDao {
    
    public int select_count() {            
        Database db = DaoUtil.get_db_cfg();

        final int count = db.queryInt(String.format(
                "select count(*) from category_custom"));
        db.close();
        return count;            
    }
    
    public List<CategoryDomainData> select_domain_list(int category_id) {
        
        List<CategoryDomainData> list = new ArrayList<>();
        Database db = DaoUtil.get_db_cfg();

        // Domains come back sorted case-insensitively, so "B.com" sorts between "a.com" and
        // "c.com".
        Query r = db.executeQuery(String.format(
                "select * from category_domain where category_id = ? order by lower(domain)"
                        ), new Object[]{category_id});
        while (r.next()) {
            CategoryDomainData d = new CategoryDomainData();
            d.id = r.getInt("id");
            d.category_id = r.getInt("category_id");
            d.domain = r.getString("domain");
            
            list.add(d);
        }            

        r.close();
        db.close();
        return list;
    }
    

    private CategoryData toCategoryData(Query r) {
        CategoryData c = new CategoryData();
        c.id = r.getInt("id");
        c.name = r.getString("name");
        c.description = r.getString("description");
        // The flag is read as a string and converted, matching isSystem, which tests the stored
        // value against 'TRUE'.
        c.system_flag = Convert.toBoolean(r.getString("system_flag"));
        
        return c;
    }
    
    public List<CategoryData> select_list() {
        List<CategoryData> list = new ArrayList<>();
        
        Database db = DaoUtil.get_db_cfg();
        // Rows are ordered by system_flag descending first, then by name ignoring case.
        Query r = db.executeQuery(String.format("select * from category_custom order by system_flag desc, lower(name)"));
        while(r.next()) {
            list.add(toCategoryData(r));
        }
        
        r.close();
        db.close();
        
        return list;
    }
    
    private boolean isSystem(int id) {
        Database db = DaoUtil.get_db_cfg();
        int count = db.queryInt("select count(*) from category_custom where id = ? and system_flag = 'TRUE'",
                new Object[]{id});
        db.close();
        
        return count > 0;
    }
    
    public boolean delete(int id) {
        // The system check runs on its own connection before any rows are touched, so a system
        // category loses none of its domains.
        if (isSystem(id)) {
            log.error("You can't delete a system category!");
            return false;
        }
        
        Database db = DaoUtil.get_db_cfg();
        
        try {
            // Domain rows go first so that no category_domain row is left pointing at the removed
            // category.
            db.update("delete from category_domain where category_id = ?", new Object[]{id});
            db.update("delete from category_custom where id = ?", new Object[]{id});
        } catch (Exception e) {
            log.error("DB error!");
            return false;
        } finally {
            db.close();
        }
        
        // The cache is reached only when neither delete threw.
        cache.clear("category_domain");
        cache.clear("category");
        
        return true;
    }
    
    private boolean validate(CategoryData cat) {
        if (!ParamTest.is_valid_name_len(cat.name)) {
            log.error(ParamTest.ERR_NAME_LEN);
            return false;
        }
        
        if (!ParamTest.is_valid_name_char(cat.name)) {
            log.error("Only alphabet, number, underscore allowed in name!");
            return false;
        }
        
        // Checks run in order, and the first failure logs its own message and returns false, so a
        // too-long name never reaches the duplicate lookup.
        if (ParamTest.is_dup_category_custom(cat.name)) {
            log.error("Category already exists!");
            return false;
        }
        
        return true;
    }
    
    public boolean insert(CategoryData cat) {
        // Sanitizing first means validation and the insert both see the cleaned name.
        cat.sanitize();
        if (!validate(cat))
            return false;
        
        Database db = DaoUtil.get_db_cfg();
        boolean rc = db.update("insert into category_custom(name, description) values(?, ?)", 
                new Object[]{cat.name, cat.description});
        db.close();
        if (!rc) {
            log.error("DB error!");
            return false;
        }
        
        cache.clear("category");
        
        return true;
    }
    
    public CategoryData select_one(int id) {
        Database db = DaoUtil.get_db_cfg();
        // Returns the single matching row, or null when there is none
        Query r = db.query("select * from category_custom where id = ?", new Object[]{id});
        
        // A null result means no row has this id; only the connection needs closing then.
        if (r == null) {
            db.close();
            return null;
        }
        
        CategoryData cat = toCategoryData(r);
        r.close();
        db.close();
        
        return cat;
    }

    /**
     * Only the description changes, so the name is not revalidated and no cache entry is cleared.
     */
    public boolean update(CategoryData cat) {
        cat.sanitize();
        
        Database db = DaoUtil.get_db_cfg();
        
        boolean rc = db.update("update category_custom set description = ? where id = ?",
                new Object[]{cat.description, cat.id});
        db.close();
        if (!rc) {
            log.error("DB error!");
            return false;
        }
        
        return true;
    }
    
    public boolean add_domain(CategoryDomainData d, String cat, int bwd_type) {
        d.sanitize();
        
        // The input may hold several domains separated by any run of whitespace, e.g. "a.com
        // b.org" gives two entries.
        String[] domains = d.domain.split("\\s+");
        
        for (String dm : domains) {
            dm = dm.trim();
            
            // An invalid entry is logged and skipped; it does not fail the whole call.
            if (!NetworkUtils.isDomain(dm)) {
                log.info("Invalid domain! - " + dm);
                continue;
            }
            
            // The limit is checked before each entry, so entries merged earlier in the loop stay
            // stored when it returns false here, and the cache is not cleared on this path.
            if (ParamTest.is_max_custom_domain_all()) {
                log.error("Too many domain!");
                return false;
            }
            
            Database db = DaoUtil.get_db_cfg();
            
            // Merging on the domain key means a domain already present is reassigned to this
            // category instead of duplicated.
            boolean rc = db.update("merge into category_domain(category_id, domain) key(domain) values(?, ?)", 
                    new Object[]{d.category_id, dm});
            if (!rc) {
                db.close();
                log.error("DB error! - " + dm);
                continue;
            }
            
            // A recat row is written only when a category name is given; the result of this update
            // is not checked.
            if (Strings.isNotEmpty(cat)) {
                db.update("insert into recat(domain, category_id, category_name, blacklist_type) values(?, ?, ?, ?)", 
                        new Object[]{dm, d.category_id, cat, bwd_type});
            }
            
            db.close();
        }
        
        // True is returned even when every entry was skipped or failed.
        cache.clear("category_domain");
        
        return true;
    }

    public boolean add_domain(CategoryDomainData d) {
        // Passing an empty name means no recat rows are written.
        return add_domain(d, "", 0);
    }
    
    public boolean delete_domain(int id) {
        
        Database db = DaoUtil.get_db_cfg();
        // This removes one domain row by its own id, not by category.
        boolean rc = db.update("delete from category_domain where id = ?", new Object[]{id});
        db.close();
        if (!rc) {
            log.error("DB error!");
            return false;
        }

        cache.clear("category_domain");
        
        return true;
    }    
}
