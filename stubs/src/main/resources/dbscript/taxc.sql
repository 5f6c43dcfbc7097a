-- Stand-in for the host platform: the tables of the tax module's database (route taxc) that the module reads.
create table if not exists t_rim_attach (fid bigint, fattach_no varchar(100), fattach_url varchar(500), fattach_name varchar(255),
    foriginal_name varchar(255), fremark varchar(255), fattach_type varchar(50), fcreate_time timestamp);
create table if not exists t_rim_attach_relation (fattach_id varchar(36), fexpense_id bigint);
