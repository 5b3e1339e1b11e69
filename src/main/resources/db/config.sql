-- Schema of the config database, run on first use (create if missing, default rows only into empty tables).

create table if not exists admin (
  name varchar(255) default 'admin',
  admin_pw varchar(255) default '',
  client_pw varchar(255) default ''
);
insert into admin (name, admin_pw, client_pw)
  select 'admin', 'd033e22ae348aeb5660fc2140aec35850c4da997', '' where not exists (select 1 from admin);

create table if not exists config (
  block_redi_ip varchar(255) default '',
  rf_block_redi_ip varchar(255) default '',
  ipv6_block_redi_ip varchar(255) default '',
  enable_login varchar(5) default 'FALSE',
  login_domain varchar(255) default '',
  logout_domain varchar(255) default '',
  login_session_ttl int default 60,
  syslog_host varchar(255) default '',
  export_blocked_only varchar(5) default 'FALSE',
  remote_logging varchar(5) default 'FALSE',
  netflow_ip varchar(255) default '',
  netflow_port int default 2055,
  use_netflow varchar(5) default 'FALSE',
  admin_domain varchar(255) default '',
  bypass_ms_update varchar(5) default 'FALSE',
  log_retention_days int default 30,
  ssl_only varchar(5) default 'FALSE',
  auto_backup_days int default 0,
  agent_policy_update_period int default 60,
  category_type int default 5
);
insert into config (block_redi_ip, rf_block_redi_ip, ipv6_block_redi_ip, enable_login, login_domain, logout_domain,
    login_session_ttl, syslog_host, export_blocked_only, remote_logging, netflow_ip, netflow_port, use_netflow,
    admin_domain, bypass_ms_update, log_retention_days, ssl_only, auto_backup_days, agent_policy_update_period,
    category_type)
  select '192.168.0.100', '', '', 'FALSE', 'login.filter.example', 'logout.filter.example',
    60, '', 'FALSE', 'FALSE', '', 2055, 'FALSE',
    'admin.filter.example', 'FALSE', 30, 'FALSE', 0, 60,
    5
  where not exists (select 1 from config);

create table if not exists allowed_ip (
  dns_allowed varchar(65535) default '',
  dns_blocked varchar(65535) default '',
  login_allowed varchar(65535) default '',
  gui_allowed varchar(65535) default ''
);
insert into allowed_ip (dns_allowed, dns_blocked, login_allowed, gui_allowed)
  select '', '', '', '' where not exists (select 1 from allowed_ip);

create table if not exists dns_setup (
  upstream_dns1 varchar(255) default '',
  upstream_dns2 varchar(255) default '',
  upstream_dns3 varchar(255) default '',
  upstream_timeout int default 3,
  upstream_load_balance varchar(5) default 'FALSE',
  clt_cache_ttl int default 60,
  resp_cache_size int default 100000,
  local_dns varchar(255) default '',
  local_domain varchar(255) default '',
  local_timeout int default 3,
  local_load_balance varchar(5) default 'FALSE',
  use_local_dns varchar(5) default 'FALSE',
  dynamic_dns_domain varchar(255) default '',
  dynamic_dns_ttl int default 60,
  enable_dynamic_dns varchar(5) default 'FALSE'
);
insert into dns_setup (upstream_dns1, upstream_dns2, upstream_dns3, upstream_timeout, upstream_load_balance,
    clt_cache_ttl, resp_cache_size, local_dns, local_domain, local_timeout, local_load_balance, use_local_dns,
    dynamic_dns_domain, dynamic_dns_ttl, enable_dynamic_dns)
  select '', '', '', 3, 'FALSE',
    60, 100000, '', '', 3, 'FALSE', 'FALSE',
    '', 60, 'FALSE'
  where not exists (select 1 from dns_setup);

create table if not exists classifier_setup (
  dns_test_timeout int default 3,
  http_conn_timeout int default 5,
  http_read_timeout int default 5,
  classified_retention_days int default 30,
  disable_domain_pattern_dic varchar(5) default 'FALSE',
  disable_classification varchar(5) default 'FALSE',
  repository_url varchar(1024) default '',
  enable_auto_update varchar(5) default 'FALSE',
  keep_html_text varchar(5) default 'FALSE'
);
insert into classifier_setup (dns_test_timeout, http_conn_timeout, http_read_timeout, classified_retention_days,
    disable_domain_pattern_dic, disable_classification, repository_url, enable_auto_update, keep_html_text)
  select 3, 5, 5, 30, 'FALSE', 'FALSE', '', 'FALSE', 'FALSE'
  where not exists (select 1 from classifier_setup);

create table if not exists policy_application (
  enable_control varchar(5) default 'FALSE',
  execution_interval int default 10,
  block_ultrasurf varchar(5) default 'FALSE',
  block_tor varchar(5) default 'FALSE',
  pname varchar(65535) default '',
  title varchar(65535) default '',
  exclude varchar(65535) default ''
);
insert into policy_application (enable_control, execution_interval, block_ultrasurf, block_tor, pname, title, exclude)
  select 'FALSE', 10, 'FALSE', 'FALSE', '', '', ''
  where not exists (select 1 from policy_application);

create table if not exists policy_proxy (
  enable_proxy varchar(5) default 'FALSE',
  block_https varchar(5) default 'FALSE',
  safe_search varchar(5) default 'FALSE',
  block_ip_host varchar(5) default 'FALSE',
  block_other_browser varchar(5) default 'FALSE',
  blocked_keyword varchar(65535) default '',
  ie_proxy_bypass varchar(65535) default '',
  cache_ttl int default 60
);
insert into policy_proxy (enable_proxy, block_https, safe_search, block_ip_host, block_other_browser,
    blocked_keyword, ie_proxy_bypass, cache_ttl)
  select 'FALSE', 'FALSE', 'FALSE', 'FALSE', 'FALSE', '', '', 60
  where not exists (select 1 from policy_proxy);

create table if not exists policy (
  id int auto_increment(2) primary key,
  name varchar(255) not null,
  description varchar(4096) default '',
  points int default 0,
  enable_filter varchar(5) default 'TRUE',
  block_all varchar(5) default 'FALSE',
  block_unclass varchar(5) default 'FALSE',
  log_only varchar(5) default 'FALSE',
  quota int default 0,
  quota_all varchar(5) default 'FALSE',
  max_domain_len int default 0,
  block_covert_chan varchar(5) default 'FALSE',
  block_mailer_worm varchar(5) default 'FALSE',
  block_dns_rebinding varchar(5) default 'FALSE',
  a_record_only varchar(5) default 'FALSE',
  bwdt_limit int default 0,
  ad_remove varchar(5) default 'FALSE',
  system_flag varchar(5) default 'FALSE',
  disable_application_control varchar(5) default 'FALSE',
  disable_proxy varchar(5) default 'FALSE',
  safe_search varchar(5) default 'FALSE',
  bt_stime varchar(8) default '',
  bt_etime varchar(8) default '',
  block_category varchar(4096) default '',
  quota_category varchar(4096) default ''
);
insert into policy (id, name, description, points, enable_filter, block_all, block_unclass, log_only, quota, quota_all,
    max_domain_len, block_covert_chan, block_mailer_worm, block_dns_rebinding, a_record_only, bwdt_limit, ad_remove,
    system_flag, disable_application_control, disable_proxy, safe_search, bt_stime, bt_etime, block_category,
    quota_category)
  select 1, 'Default', 'System default policy', 0, 'TRUE', 'FALSE', 'FALSE', 'FALSE', 0, 'FALSE',
    0, 'FALSE', 'FALSE', 'FALSE', 'FALSE', 0, 'FALSE',
    'TRUE', 'FALSE', 'FALSE', 'FALSE', '', '', '',
    ''
  where not exists (select 1 from policy);

create table if not exists category_system (
  id int primary key,
  name varchar(255) not null,
  description varchar(4096) default '',
  system_flag varchar(5) default 'TRUE'
);
insert into category_system (id, name, description, system_flag)
  select * from (values
    (1, 'Adult', 'Adult content', 'TRUE'),
    (2, 'Gambling', 'Online gambling', 'TRUE'),
    (3, 'Malware', 'Malware and viruses', 'TRUE'),
    (4, 'Phishing', 'Phishing and fraud', 'TRUE'),
    (5, 'Social networking', 'Social networks', 'TRUE'),
    (6, 'Games', 'Online games', 'TRUE'),
    (7, 'Streaming', 'Video and audio streaming', 'TRUE'),
    (8, 'Shopping', 'Online shopping', 'TRUE'),
    (9, 'News', 'News and media', 'TRUE'),
    (10, 'Advertising', 'Advertising and tracking', 'TRUE')
  ) where not exists (select 1 from category_system);

create table if not exists category_custom (
  id int auto_increment(101) primary key,
  name varchar(255) not null,
  description varchar(4096) default '',
  system_flag varchar(5) default 'FALSE'
);

create table if not exists category_domain (
  id int auto_increment primary key,
  category_id int not null,
  domain varchar(255) not null unique
);

create table if not exists recat (
  id int auto_increment primary key,
  domain varchar(255) not null,
  category_id int default 0,
  category_name varchar(255) default '',
  blacklist_type int default 0
);

create table if not exists classifier_ruleset (
  id int auto_increment primary key,
  target varchar(8) not null,
  keyword varchar(4096) not null,
  points int default 0,
  hits int default 0,
  category_id int not null,
  update_count int default 0
);

create table if not exists user (
  id int auto_increment primary key,
  name varchar(255) not null,
  passwd varchar(255) default '',
  description varchar(4096) default '',
  token varchar(64) default '',
  exp_date varchar(32) default '',
  policy_id int default 1,
  ft_policy_id int default 0,
  ldap_id int default 0,
  ldap_dn varchar(1024) default ''
);

create table if not exists user_ip (
  id int auto_increment primary key,
  user_id int not null,
  start_ip varchar(64) not null,
  end_ip varchar(64) default ''
);

create table if not exists grp (
  id int auto_increment primary key,
  name varchar(255) not null,
  description varchar(4096) default '',
  policy_id int default 1,
  ft_policy_id int default 0,
  ft_stime varchar(8) default '',
  ft_etime varchar(8) default '',
  ldap_id int default 0
);

create table if not exists user_grp (
  user_id int not null,
  grp_id int not null,
  ldap_id int default 0
);

-- Login sessions (client IP -> user name), ctime 'yyyyMMddHHmmss'.
create table if not exists login_session (
  ip varchar(64) primary key,
  name varchar(255) not null,
  ctime varchar(14) not null
);

-- The engine's usage counters per user: quota count and bandwidth used.
create table if not exists user_usage (
  user_id int primary key,
  quota_cnt int default 0,
  bwdt int default 0
);

create table if not exists whitelist (
  id int auto_increment primary key,
  domain varchar(255) not null,
  bypass_auth varchar(5) default 'FALSE',
  bypass_filter varchar(5) default 'FALSE',
  bypass_log varchar(5) default 'FALSE',
  admin_block varchar(5) default 'FALSE',
  system_flag varchar(5) default 'FALSE'
);
insert into whitelist (domain, bypass_auth, bypass_filter, bypass_log, admin_block, system_flag)
  select '*.microsoft.com', 'FALSE', 'FALSE', 'FALSE', 'FALSE', 'TRUE'
  where not exists (select 1 from whitelist where domain = '*.microsoft.com');
insert into whitelist (domain, bypass_auth, bypass_filter, bypass_log, admin_block, system_flag)
  select '*.windowsupdate.com', 'FALSE', 'FALSE', 'FALSE', 'FALSE', 'TRUE'
  where not exists (select 1 from whitelist where domain = '*.windowsupdate.com');

create table if not exists wh_policy (
  wh_id int not null,
  policy_id int not null
);

create table if not exists whitelist_kw (
  id int auto_increment primary key,
  keyword varchar(255) not null,
  bypass_auth varchar(5) default 'FALSE',
  bypass_filter varchar(5) default 'FALSE',
  bypass_log varchar(5) default 'FALSE',
  admin_block varchar(5) default 'FALSE'
);

create table if not exists whkw_policy (
  whkw_id int not null,
  policy_id int not null
);

create table if not exists ldap (
  id int auto_increment primary key,
  host varchar(255) default '',
  admin varchar(1024) default '',
  passwd varchar(1024) default '',
  basedn varchar(1024) default '',
  domain varchar(255) default '',
  period int default 0,
  follow_referral varchar(5) default 'FALSE',
  ldap_type int default 2,
  exclude_keyword varchar(65535) default '',
  dns_ip varchar(1024) default '',
  dns_timeout int default 3,
  dns_load_balance varchar(5) default 'FALSE'
);

create table if not exists zone_transfer (
  id int auto_increment primary key,
  domain varchar(255) not null,
  ip varchar(64) not null
);
