-- Schema of the jahaslist database (classified domains and excluded domains), run on first use (create if missing).

create table if not exists domain_jahas (
  id int auto_increment primary key,
  domain varchar(255) not null unique,
  category int default 0
);

create table if not exists domain_excluded (
  id int auto_increment primary key,
  ctime varchar(12) default formatdatetime(current_timestamp, 'yyyyMMddHHmm'),
  domain varchar(255) not null,
  reason varchar(4096) default ''
);
