/*
 * Keeps the classifier_ruleset table in step with callers. It lists rules in keyword-filtered
 * pages, adds, edits and deletes rules, and moves the whole ruleset in and out of comma-separated
 * files. Every query runs on a fresh connection from DaoUtil.get_db_cfg() that try-with-resources
 * closes. Most writes then clear the "classifier_ruleset" cache entry so readers see the change.
 * Bulk loads insert rows without clearing and clear the cache once at the end. The update_count
 * column ties edits to file merges: update() raises it, and update_ruleset_old() only rewrites
 * rules whose count is still zero, so merges leave hand-edited rules alone.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.AppPaths;
import nxd.lib.Database;
import nxd.data.ClassifierRulesetData;
import nxd.lib.Query;
import database.lib.Convert;
import database.lib.Strings;
import database.lib.FileUtil;
import blacklist.util.SchemaUtil;

public class ClassifierRulesetDao extends FirstDao 
{
	// ------------------------------
	
	// FUNC! add search keyword
	public void add_kw(String kw)
	{
		// Only the first keyword is kept; once any search option exists, later calls do nothing.
		if (search_option.size() > 0)
		{
			return;
		}
		
		// Both columns are added, and buildWhereClause joins them with OR, so a row matches if
		// either its keyword or its category name contains the text.
		search_option.add_kw("keyword",	 	kw, SearchOption.LIKE);
		search_option.add_kw("category_name", kw, SearchOption.LIKE);
	}
	
	private String buildWhereClause()
	{
		String where = search_option.to_sql(SearchOption.OR);
		if (Strings.isEmpty(where))
		{
			return "";
		}
		
		return " where " + where;
	}
	
	private String buildBaseQuery()
	{
		String schemaTable = DaoUtil.classifier_ruleset_sql();
		String whereClause = buildWhereClause();
		// With no filter the base SQL is returned as it is, with no wrapping subquery.
		if (Strings.isEmpty(whereClause))
		{
			return schemaTable;
		}
		
		return "select * from (" + schemaTable + ")" + whereClause;
	}
	
	public int select_count()
	{
		try (Database db = DaoUtil.get_db_cfg()) 
		{
			String sql = buildBaseQuery();
			// Counting wraps the same filtered query that select_list pages through, so the count
			// and the pages agree.
			return db.queryInt("select count(*) from (" + sql + ")");
		}
	}
	
	// FUNC! delete by id
	public boolean delete(int id)
	{
		String sql = "delete from classifier_ruleset where id = ?";
		
		try (Database db = DaoUtil.get_db_cfg()) 
		{
			db.update(sql, id);
		}
		
		// The cache is cleared even when no row had the id.
		cache.clear("classifier_ruleset");
		return true;
	}
	
	// FUNC! delete all data
	public boolean delete_all()
	{
		String sql = "truncate table classifier_ruleset";
		
		try (Database db = DaoUtil.get_db_cfg()) 
		{
			db.update(sql);
		}
		
		cache.clear("classifier_ruleset");
		return true;
	}
	
	// FUNC! reset all hits to zero
	public boolean reset_hits()
	{
		// The cache is not cleared here; hits are reset in the table only.
		String sql = "update classifier_ruleset set hits = 0";
		
		try (Database db = DaoUtil.get_db_cfg()) 
		{
			db.update(sql);
		}
		
		return true;
	}

	// FUNC! fill data
	public ClassifierRulesetData fill_data(Query rs)
	{
		ClassifierRulesetData list = new ClassifierRulesetData();
		list.id				= rs.getInt("id");
		list.target			= rs.getString("target");
		list.keyword		= rs.getString("keyword");
		list.points			= rs.getInt("points");
		list.hits			= rs.getInt("hits");
		list.category_id 	= rs.getInt("category_id");
		list.category_name 	= rs.getString("category_name");
		return list;
	}
	
	// FUNC! select list
	public List<ClassifierRulesetData> select_list()
	{
		int offset = Convert.offset(limit, page);
		List<ClassifierRulesetData> rows = new ArrayList<ClassifierRulesetData>();
		String baseQuery = buildBaseQuery();
		// Rows come grouped by category, with the highest points first; id breaks ties so paging
		// stays stable.
		String sql = baseQuery + String.format(" order by category_name asc, points desc, id asc limit %s, %s", offset, limit);
		
		try (Database db = DaoUtil.get_db_cfg()) 
		{
			try (Query rs = db.executeQuery(sql)) 
			{
				while (rs.next()) 
				{
					rows.add(fill_data(rs));
				}
			}
		}
		
		return rows;
	}
	
	// FUNC! export data
	public boolean export_file(String fileName)
	{
		// These overwrite this DAO's paging fields, so a later select_list call reads up to 100000
		// rows from the first page unless the caller resets them.
		page = 0;
		limit = 100000;
		
		List<ClassifierRulesetData> list = select_list();
		
		StringBuilder builder = new StringBuilder();
		
		int count = 0;
		
		for (ClassifierRulesetData row : list)
		{
			if (count++ > 0) builder.append("\n");
			// Each line holds target, keyword, points and category_id in the order that
			// import_file and update_ruleset read back. Hits and id are left out.
			builder.append( String.format("%s,%s,%s,%s", row.target, row.keyword, row.points, row.category_id) );
		}
		
		return FileUtil.writeFile(AppPaths.export_dir + "/" + fileName, builder.toString().trim(), "UTF-8");
	}
	
	// FUNC! import file
	public int import_file(String fileName)
	{
		try
		{
			// delete table first
			try (Database db = DaoUtil.get_db_cfg()) 
			{
				// If truncating fails, the method returns 0 before reading the file, and the
				// existing rules stay in place.
				db.update("truncate table classifier_ruleset");
			}
		}
		catch (Exception e)
		{
			log.error("ClassifierRulesetDao.import_file, " + e.toString());
			return 0;
		}
		
		Map<Integer, String> catMap		= DaoUtil.get_jahas_category_map();
		
		int count = 0;

		String[] strings = FileUtil.readFile(fileName, "UTF-8");
		for (String string : strings)
		{
			String[] values = string.split(",");
			// A keyword that itself contains a comma splits into more than four fields, so that
			// line is skipped.
			if (values.length == 4)
			{
				ClassifierRulesetData row = new ClassifierRulesetData();
				row.target		= values[0];
				row.keyword		= values[1];
				row.points		= Convert.toInt(values[2]);
				row.category_id	= Convert.toInt(values[3]);
				
				if (!catMap.containsKey(row.category_id))
				{
					log.info("Category not found! - " + row.keyword);
				}
				else if (!ParamTest.is_valid_regex(row.keyword))
				{
					log.info("Invalid RegEx! - " + row.keyword);
				}
				else if (insert(row, false)) count ++;
			}
		}
		
		cache.clear("classifier_ruleset");
		return count;
	}

	// FUNC! validate keyword
	private boolean validateKeyword(ClassifierRulesetData data)
	{
		if (Strings.isEmpty(data.keyword)) 
		{
			log.error("Invalid keyword!");
			return false;
		}
		
		if (!ParamTest.is_valid_regex(data.keyword))
		{
			log.error("Not a valid regular expression!");
			return false;
		}
		
		return true;
	}
	
	// FUNC! check insertable
	private boolean checkInsertable(ClassifierRulesetData data)
	{
		if (!validateKeyword(data))
		{
			return false;
		}
		
		// Checks run in this order: keyword, then duplicate rule, then category, and each failure
		// is logged.
		if (ParamTest.is_dup_classification_rule(data.target, data.keyword, data.category_id)) 
		{
			log.error("Rule already exists! - " + data.keyword);
			return false;
		}
		
		Map<Integer, String> catMap = DaoUtil.get_jahas_category_map();
		boolean isInvalidCategory =
			(data.category_id == 0) ||
			!catMap.containsKey(data.category_id);
			
		if (isInvalidCategory) 
		{
			log.error("Invalid category!");
			return false;
		}
		
		return true;
	}
	
	// FUNC! insert
	public boolean insert(ClassifierRulesetData data, boolean clean)
	{
		// sanitize runs before validation, so the checks see the cleaned values.
		data.sanitize();
		
		if (!checkInsertable(data)) return false;
		
		String sql = "insert into classifier_ruleset(target, keyword, points, category_id) values(?, ?, ?, ?)";
		
		try (Database db = DaoUtil.get_db_cfg()) 
		{
			db.update(sql, data.target, data.keyword, data.points, data.category_id);
		}
		
		if (clean) cache.clear("classifier_ruleset");
		return true;
	}
	
	// FUNC! insert
	public boolean insert(ClassifierRulesetData data)
	{
		return insert(data, true);
	}
	
	// FUNC! update
	public boolean update(ClassifierRulesetData data)
	{
		data.sanitize();
		if (!validateKeyword(data)) return false;
		
		// Target and category are not changed here, and no duplicate check is made. Raising
		// update_count marks the rule as edited, so update_ruleset_old will not overwrite it.
		String sql = "update classifier_ruleset set keyword = ?, points = ?, update_count = update_count + 1 where id = ?";
		
		try (Database db = DaoUtil.get_db_cfg()) 
		{
			db.update(sql, data.keyword, data.points, data.id);
		}
		
		cache.clear("classifier_ruleset");
		return true;
	}

	// FUNC! get targets map
	public Map<String, String> get_target_map()
	{
		// LinkedHashMap keeps the order T, A, D, X for anything that lists the targets.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("T", "TITLE");
		map.put("A", "DOMAIN");
		map.put("D", "DESCRIPTION");
		map.put("X", "TEXT");
		return map;
	}
	
	// FUNC! get all categories
	public Map<Integer, String> get_jahas_category_map()
	{
		return DaoUtil.get_jahas_category_map();
	}
	
	// FUNC! restore default data
	public boolean restore_default()
	{
		boolean success = (new SchemaUtil()).run();
		if (success)
		{
			// The cache is cleared only when the schema run succeeds.
			cache.clear("classifier_ruleset");
			return true;
		}
			
		return false;
	}
	
	// FUNC! update an unmodified rule whose keyword starts with the same first alternative
	public boolean update_ruleset_old(ClassifierRulesetData row)
	{
		// The match uses only the text before the first pipe. For example, "foo|bar|baz" becomes
		// "foo", so the query looks for keywords like 'foo%'. Backslashes and quotes are then
		// doubled for the LIKE literal.
		String keyword = row.keyword
		.replaceFirst("\\|.*$", "")
		.replaceAll("\\\\", "\\\\\\\\")
		.replace("'", "''");
		
		try (Database db = DaoUtil.get_db_cfg()) 
		{
			String sql2 = String.format(
				"select id from classifier_ruleset " +
				"where update_count = 0 " +
				"and target = '%s' " +
				"and points = %s " +
				"and category_id = %s", to_sql_literal(row.target), row.points, row.category_id);

			// queryInt returns the first column of the first row, so here it yields a matching
			// rule id rather than a count; 0 or less means no unmodified rule shares this prefix.
			int id = db.queryInt(sql2 + " and keyword like '" + keyword + "%'");
			if (id <= 0) 
			{
				return false;
			}
			
			// Only the keyword is replaced. update_count stays 0, so a later file can update this
			// rule again.
			db.update("update classifier_ruleset set keyword = ? where id = ?", row.keyword, id);
			
			log.debug("update_ruleset_old! - " + row.keyword);
			return true;
		}
	}
	
	// FUNC! insert rule unless a rule with one of its words already exists
	public boolean update_ruleset_new(ClassifierRulesetData row)
	{
		// Escapes such as "\." and then other non-word characters become spaces. For example,
		// "\bfoo\.bar|ab" becomes [foo, bar, ab].
		String[] values = row.keyword
		.replaceAll("\\\\.", " ").trim()
		.replaceAll("[^\\w\\d]", " ").trim()
		.split("\\s+");
		
		try (Database db = DaoUtil.get_db_cfg()) 
		{
			String word = "";
			
			for (String str : values)
			{
				// Words shorter than three characters are neither checked nor counted; here "ab"
				// is ignored.
				if (str.length() >= 3)
				{
					word = str;
					
					// is word exists?
					String sql = String.format(
						"select count(*) from classifier_ruleset " +
						"where target = '%s' " +
						"and category_id = %s", to_sql_literal(row.target), row.category_id);
	
					// Any existing rule for the same target and category whose keyword contains
					// one of the words stops the insert.
					if (db.queryInt(sql + " and keyword like '%" + word + "%'") > 0) 
					{
						return false;
					}
				}
			}
			
			// word keeps the last word of three or more characters; if there was none, nothing is
			// inserted.
			if (Strings.isEmpty(word)) 
			{
				return false;
			}
			
			insert(row, false);
			
			log.debug("update_ruleset_new! - " + row.keyword);
		}
		
		return true;
	}
	
	// FUNC! escape a value for use inside a quoted sql literal
	private static String to_sql_literal(String value)
	{
		// null becomes an empty literal. Otherwise quotes are doubled, so "it's" becomes "it''s".
		if (value == null) return "";
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	// FUNC! update ruleset
	public int update_ruleset(String fileName)
	{
		Map<Integer, String> catMap		= DaoUtil.get_jahas_category_map();
		
		int count = 0;

		String[] strings = FileUtil.readFile(fileName, "UTF-8");
		// Unlike import_file, nothing is truncated: each valid line first tries to refresh a
		// matching unedited rule and then tries to add a new one. count adds one for each line
		// that succeeds either way.
		for (String string : strings)
		{
			String[] values = string.split(",");
			if (values.length == 4)
			{
				ClassifierRulesetData row = new ClassifierRulesetData();
				row.target		= values[0];
				row.keyword		= values[1];
				row.points		= Convert.toInt(values[2]);
				row.category_id	= Convert.toInt(values[3]);
				
				if (!catMap.containsKey(row.category_id))
				{
					log.info("Category not found! - " + row.keyword);
				}
				else if (!ParamTest.is_valid_regex(row.keyword))
				{
					log.info("Invalid RegEx! - " + row.keyword);
				}
				else if (update_ruleset_old(row))
				{
					count ++;
				}
				else if (update_ruleset_new(row))
				{
					count ++;
				}
			}
		}
		
		cache.clear("classifier_ruleset");
		return count;
	}
}
