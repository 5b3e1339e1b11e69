-- Schema of the traffic database (filled by the DNS server; times are 'yyyyMMddHHmm' text, days 'yyyyMMdd'), run on first use (create if missing).

create table if not exists log_user (
  id int auto_increment primary key,
  user varchar(255) not null
);

create table if not exists log_clt_ip (
  id int auto_increment primary key,
  clt_ip varchar(64) not null
);

create table if not exists log_domain (
  id int auto_increment primary key,
  domain varchar(255) not null
);

create table if not exists log_category (
  id int primary key,
  category varchar(255) not null
);

create table if not exists log (
  id bigint auto_increment primary key,
  ctime varchar(12) not null,
  dd varchar(2) not null,
  user_id int default 0,
  clt_ip_id int default 0,
  domain_id int default 0,
  first_catid int default 0,
  cnt int default 1
);

create table if not exists block (
  id bigint auto_increment primary key,
  ctime varchar(12) not null,
  dd varchar(2) not null,
  user_id int default 0,
  clt_ip_id int default 0,
  domain_id int default 0,
  first_catid int default 0,
  cnt int default 1
);

create table if not exists request_count_1d (
  ctime varchar(8) primary key,
  req_sum int default 0,
  req_cnt int default 0,
  block_sum int default 0,
  block_cnt int default 0,
  domain_cnt int default 0,
  user_cnt int default 0,
  clt_ip_cnt int default 0
);

create table if not exists netflow (
  id bigint auto_increment primary key,
  ctime varchar(12) not null,
  user varchar(255) default '',
  clt_ip varchar(64) default '',
  src_ip bigint default 0,
  dst_ip bigint default 0,
  src_port int default 0,
  dst_port int default 0,
  size bigint default 0,
  protocol int default 0
);

create table if not exists report_cache (
  id int auto_increment primary key,
  ctime varchar(12) not null,
  kw varchar(255) not null,
  req_sum int,
  req_cnt int,
  block_sum int,
  block_cnt int,
  domain_cnt int,
  user_cnt int,
  clt_ip_cnt int,
  chart1 varchar(65535),
  chart2 varchar(65535)
);
