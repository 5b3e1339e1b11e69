/*
 * Reads and writes the domain_jahas table of domains and their category numbers: keyword-filtered,
 * paged listing and counting, single and bulk deletion, and merges keyed on the domain. Domains
 * can move in and out as text files of "domain,category" lines. Before exporting, qualifying
 * entries from the config database's category_domain table are merged in, but only when the
 * configured category type is 5. Each operation opens its own connection through DaoUtil and
 * closes it itself.
 */
package nxd.dao;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.Config;
import app.AppPaths;
import nxd.data.CategoryDomainData;
import nxd.data.JahaslistData;
import database.lib.Convert;
import nxd.lib.Query;
import nxd.lib.Database;
import nxd.lib.NetworkUtils;
import database.lib.Strings;

public class JahaslistDao extends FirstDao {
    public void add_kw(String kw) {
        // Only one keyword is kept: once any search option exists, later calls are ignored, so the
        // first keyword wins.
        if(super.search_option.size() > 0) return;
        super.search_option.add_kw("domain", kw, SearchOption.LIKE);
    }

    private String where() {
        // Options are joined with OR; with none set the result is empty and both count and list
        // cover every row.
        String where = super.search_option.to_sql(SearchOption.OR);

        if(Strings.isEmpty(where)) return "";

        return " where " + where;
    }

    public int select_count() {
        String where = this.where();

        try(Database db = DaoUtil.get_db_jahaslist()) {
            String sql = "select count(*) from domain_jahas" + where;
            return db.queryInt(sql);
        }
    }

    private JahaslistData toData(Query cs) {
        JahaslistData data = new JahaslistData();

        data.id = cs.getInt("id");
        data.domain = cs.getString("domain");
        // The category column is read as a string and converted, then its display name is looked
        // up by that number.
        data.category_id = Convert.toInt(cs.getString("category"));
        data.category_name = DaoUtil.get_jahas_category_name(data.category_id);

        return data;
    }

    public List<JahaslistData> select_list() {
        String where = this.where();

        int offset = Convert.offset(this.limit, this.page);

        List<JahaslistData> list = new ArrayList<JahaslistData>();

        String sql = "select * from domain_jahas" + where;

        // Ordering by domain keeps pages stable between calls; the offset comes from the current
        // limit and page.
        sql += String.format(" order by domain limit %s, %s", offset, this.limit);

        try(Database db = DaoUtil.get_db_jahaslist();
            Query cs = db.executeQuery(sql)) {
            while(cs.next()) {
                list.add(this.toData(cs));
            }
        }
        return list;
    }

    public boolean delete(int id) {
        // delete domain
        String sql = "delete from domain_jahas where id = ?";
        try(Database db = DaoUtil.get_db_jahaslist()) {
            db.update(sql, id);
        }
        return true;
    }

    public boolean delete_all() {
        String sql = "truncate table domain_jahas";
        try(Database db = DaoUtil.get_db_jahaslist()) {
            db.update(sql);
        }
        return true;
    }

    /**
     * The domain field may hold several whitespace-separated domains, each merged separately. For
     * example, "a.com bad b.org" stores a.com and b.org and logs "bad".
     */
    public boolean insert(JahaslistData data) {
        data.sanitize();
        String[] words = data.domain.split("\\s+");

        for(String domain: words) {
            domain = domain.trim();
            if(NetworkUtils.isDomain(domain) == false) {
                log.info("JahaslistDao.insert, Invalid domain! - " + domain);
                continue;
            }

            // The merge is keyed on domain, so an existing domain keeps its row and has its
            // category overwritten.
            String sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
            try {
                try(Database db = DaoUtil.get_db_jahaslist()) {
                    db.update(sql, domain, data.category_id+"");
                }
            }
            catch(Exception e) {
                // One failed merge stops the loop and returns false, but domains already merged
                // stay stored.
                return false;
            }
        }

        return true;
    }

    public Map<Integer, String> get_jahas_category_map() {
        return DaoUtil.get_jahas_category_map();
    }

    private void mergeToJahaslist() {
        int category_type = Config.get_config().category_type;
        // Any category type other than 5 leaves domain_jahas untouched.
        if(category_type != 5) {
            log.info("We don't merge custom classified domains as we are not using Jahaslist!");
            return;
        }

        String select_sql = String.format("select * from category_domain where category_id <= 100");
        List<CategoryDomainData> list = new ArrayList<>();

        try(Database db = DaoUtil.get_db_cfg();
            Query cs = db.executeQuery(select_sql);) {
            while(cs.next()) {
                CategoryDomainData data = new CategoryDomainData();
                data.category_id = cs.getInt("category_id");
                data.domain = cs.getString("domain");

                // check jahas category
                String category_name = DaoUtil.get_jahas_category_name(data.category_id);
                // Domains whose category has no jahas category name are left out.
                if(Strings.isEmpty(category_name)) continue;

                // Only the first "*." is removed, so "*.example.com" is stored as "example.com".
                data.domain = data.domain.replaceFirst("\\*\\.", "");

                list.add(data);
            }
        }


        String insert_sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";

        // All rows are gathered before this second connection opens, so the config connection is
        // already closed during the writes.
        try(Database db = DaoUtil.get_db_jahaslist()) {
            for(CategoryDomainData data: list) {
                if(NetworkUtils.isDomain(data.domain) == false) {
                    log.info("JahaslistDao.merge_to_jahaslist, Invalid domain! - " + data.domain);
                    continue;
                }

                db.update(insert_sql, data.domain, data.category_id);
            }
        }
    }

    public boolean export_file(String filename) {
        // The merge runs first so the exported file includes the merged domains.
        this.mergeToJahaslist();

        String fullName = AppPaths.export_dir + "/" + filename;
        new File(AppPaths.export_dir).mkdirs();
        try(BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fullName), "UTF-8"));) {
            String sql = "select * from domain_jahas order by domain";

            try(Database db = DaoUtil.get_db_jahaslist();
                Query cs = db.executeQuery(sql)) {
                int num = 0;
                while(cs.next()) {
                    String domain = cs.getString("domain");
                    String category = cs.getString("category");

                    // A newline goes only between records, so the file has no trailing newline.
                    if(num++ > 0) bw.write("\n");
                    bw.write(domain);
                    bw.write(",");
                    bw.write(category);
                }
            }
        }
        catch(Exception e) {
            // Any failure returns false, and the file may be left partly written.
            return false;
        }
        return true;
    }

    public int import_file(String filename) {
        Map<Integer, String> categoryMap = DaoUtil.get_jahas_category_map();

        int num = 0;
        // This connection is opened outside the try-with-resources because it is replaced during
        // the loop, so it is closed by hand on both paths.
        Database db = DaoUtil.get_db_jahaslist();
        String sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename),"UTF-8"))) {
            for(String line; (line = br.readLine()) != null;) {
                // reopen the connection periodically during large imports
                if(num % 20000 == 0) {
                    if(db != null) db.close();
                    db = DaoUtil.get_db_jahaslist();
                }

                String[] tokens = line.split(",");
                // Lines need exactly two comma-separated fields: "a.com,3" is used, while
                // "a.com,3,x" is skipped.
                if(tokens.length != 2) continue;

                String domain = tokens[0];
                int category_id = Convert.toInt(tokens[1]);

                // check category id.
                if(categoryMap.containsKey(category_id) == false) continue;

                // Only updates that report success are counted, and that count is what the method
                // returns.
                if(db.update(sql, domain, category_id+"")) {
                    ++num;
                }

                if(num > 0 && num % 1000 == 0) {
                    log.info("JahaslistDao.import_file, Processsing = " + num);
                }
            }

            if(db != null) db.close();
        }
        catch(Exception e) {
            log.error("JahaslistDao.import_file, " + e.toString());
            if(db != null) db.close();
        }
        if(num > 0) {
            log.info("JahaslistDao.import_file, Processed data = " + num);
        }

        return num;
    }

    public boolean restore_default() {
        // Restoring the defaults is handed entirely to SchemaUtil.
        blacklist.util.SchemaUtil util = new blacklist.util.SchemaUtil();
        return util.restore_default();
    }
}
