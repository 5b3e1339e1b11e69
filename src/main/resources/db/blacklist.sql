-- Schema of the blacklist database (category id/name tables and domains with comma-joined category ids), run on first use (create if missing).

create table if not exists category_blacklist (
  id int primary key,
  name varchar(255) not null
);

create table if not exists domain_blacklist (
  id int auto_increment primary key,
  domain varchar(255) not null,
  category varchar(1024) default ''
);

create table if not exists category_shalla (
  id int primary key,
  name varchar(255) not null
);

create table if not exists domain_shalla (
  id int auto_increment primary key,
  domain varchar(255) not null,
  category varchar(1024) default ''
);
