-- Schema of the local database (this node's own admin and config rows), run on first use (create if missing, default rows only into empty tables).

create table if not exists admin (
  name varchar(255) default 'admin',
  admin_pw varchar(255) default '',
  client_pw varchar(255) default ''
);
insert into admin (name, admin_pw, client_pw)
  select 'admin', 'd033e22ae348aeb5660fc2140aec35850c4da997', '' where not exists (select 1 from admin);

create table if not exists config (
  slave_flag varchar(5) default 'FALSE',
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
