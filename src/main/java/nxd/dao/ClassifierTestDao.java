/*
 * Checks a URL, cuts it down to its host, runs that host through the shared UrlParser instance and
 * copies the parsed page fields into a new ClassifiedData.
 */
package nxd.dao;

import nxd.data.ClassifiedData;
import nxd.lib.NetworkUtils;
import nxd.html.NxHtml;
import nxd.app.UrlParser;

/**
 * DAO class for ClassifierTest page.<br>
 */
public class ClassifierTestDao extends FirstDao {
    
    /**
     * ClassifierTest page DAO.
     * 
     * @param url
     *            テスト対象のURL
     * @return ClassifiedData インスタンス
     */
    public ClassifiedData test(String url) {
        
        ClassifiedData retval = new ClassifiedData();
        
        // 不正なURLの場合は空のまま返却
        if (NetworkUtils.isInvalidUrl(url)) {
            // Invalid input yields an empty ClassifiedData rather than null, so callers see
            // default field values.
            return retval;
        }
        // スキーマ削除 と パス削除
        url = url.replaceFirst("^.*://", "");
        url = url.replaceFirst("/.*$", "");
        
        NxHtml parser_retval = UrlParser.getInstance().parse(url);
        
        retval.domain = parser_retval.domain;
        retval.last_url = parser_retval.lastUrl;
        retval.charset = parser_retval.charset;
        retval.title = parser_retval.title;
        retval.description = parser_retval.description;
        retval.body_text = parser_retval.bodyText;
        // The reason is read through a getter, unlike the fields around it.
        retval.reason = parser_retval.getReason();
        retval.category_name = parser_retval.categoryName;
        
        return retval;
    }
}
