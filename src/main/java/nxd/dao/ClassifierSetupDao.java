package nxd.dao;

import nxd.data.ClassifierSetupData;
import nxd.lib.Database;
import nxd.lib.Query;
import database.lib.Convert;

/**
 * <p>분류 설정에 대해 데이터베이스 접근하는 객체.</p>
 */
public class ClassifierSetupDao extends FirstDao {
	
	/**
	 * 분류 설정값 데이터 가져옴
	 * @return 분류 설정값 데이터
	 */
	public ClassifierSetupData select_one() {
		ClassifierSetupData data = new ClassifierSetupData();
		// There is no WHERE or ORDER BY, so only the columns of the row the result is positioned
		// on are read.
		String s = "select * from classifier_setup";
		
		try (Database conn = DaoUtil.get_db_cfg()) {
			try (Query rs = conn.query(s)) {
				data.dns_test_timeout = rs.getInt("dns_test_timeout");
				data.http_conn_timeout = rs.getInt("http_conn_timeout");
				data.http_read_timeout = rs.getInt("http_read_timeout");
				data.classified_retention_days = rs.getInt("classified_retention_days");
				data.disable_domain_pattern_dic = rs.getBoolean("disable_domain_pattern_dic");
				data.disable_classification = rs.getBoolean("disable_classification");
				data.repository_url = rs.getString("repository_url");
				data.enable_auto_update = rs.getBoolean("enable_auto_update");
				data.keep_html_text = rs.getBoolean("keep_html_text");
			}
		}

		return data;
	}
	
	/**
	 * 분류 환경설정값을 갱신한다.
	 * @param data 환경설정값 데이터
	 * @return 항상 true
	 */
	public boolean update(ClassifierSetupData data) {
		// Values are sanitized before they are bound, so stored settings have already passed
		// sanitize.
		data.sanitize();
		// No WHERE clause, so every row of classifier_setup is overwritten; the table is treated
		// as holding one settings row, matching select_one.
		String s = "update classifier_setup set dns_test_timeout = ?, http_conn_timeout = ?, http_read_timeout = ?";
		s += ", classified_retention_days = ?, disable_domain_pattern_dic = ?, disable_classification = ?";
		s += ", repository_url = ?, enable_auto_update = ?, keep_html_text = ?";
		
		try (Database conn = DaoUtil.get_db_cfg()) {
			// Values must stay in the same order as the nine placeholders. Booleans go through
			// Convert.bool_to_str so they read back with getBoolean in select_one.
			conn.update(s, new Object[]{data.dns_test_timeout, data.http_conn_timeout, data.http_read_timeout,
					data.classified_retention_days, Convert.bool_to_str(data.disable_domain_pattern_dic),
					Convert.bool_to_str(data.disable_classification), data.repository_url,
					Convert.bool_to_str(data.enable_auto_update), Convert.bool_to_str(data.keep_html_text)});
		}
		
		// Listeners are notified only after the connection block has closed.
		cache.clear("classifier_setup");
		return true;
	}
	
}
