-- 费用模块的表：数据升级服务读写的表和字段
create table if not exists t_er_dailyreimbursebill (fid bigint, fbillstatus varchar(1), finvokeinvoicecloud varchar(1));
create table if not exists t_er_reimbursebill (fid bigint, fbillstatus varchar(1), finvokeinvoicecloud varchar(1));
create table if not exists t_er_pubreimbill (fid bigint, fbillstatus varchar(1), finvokeinvoicecloud varchar(1),
    fapplierid bigint, fstdreimbursetype varchar(50), frameworkcontract varchar(1));
create table if not exists t_er_contractbill (fid bigint, fbillstatus varchar(1), frameworkcontract varchar(1));
create table if not exists t_er_contractbill_s (fid bigint, finvokeinvoicecloud varchar(1),
    fnotpayamount decimal(19, 2), fnonpayamount decimal(19, 2), favailableamount decimal(19, 2));
create table if not exists t_er_invoiceattachinfo (fentryid bigint, fid bigint, fattachno varchar(100), fattachname varchar(255),
    foriginalname varchar(255), fattachtype varchar(50), fattachurl varchar(500), fgathertime timestamp, fattachremark varchar(255));
create table if not exists t_er_publicreimburseower (fpkid bigint, fid bigint, fbasedataid bigint);
create table if not exists t_er_pubreimexpdet (fdetailid bigint, fid bigint, fwbsrcbillid bigint,
    fexpeapprovecurramount decimal(19, 2), fentryprojectno varchar(50), fexpnonpayamount decimal(19, 2));
create table if not exists t_er_pubreimwrioffdet (fentryid bigint, fid bigint, fsourcebillid bigint, floanbillnov1 varchar(50),
    fsrcbilltype varchar(50), fcurraccloanamount decimal(19, 2), floanprojectno varchar(50), floancontractno varchar(50));
create table if not exists t_er_pubreimcontract (fentryid bigint, fid bigint, fcontractsid bigint, fcontractcode varchar(50),
    fcontractcurrwriteoff decimal(19, 2), fcontractnonpayamount decimal(19, 2));
create table if not exists t_er_prepaybill (fid bigint, fbillno varchar(50), fbillstatus varchar(1));
create table if not exists t_er_prepaybillentry (fid bigint, fsourcebillid bigint, fexpeapprovecurramount decimal(19, 2));
create table if not exists t_er_prepaycontract (fid bigint, fcontractsid bigint, fcontractcurrwriteoff decimal(19, 2));
create table if not exists t_er_dailyloanbill (fid bigint, fbillno varchar(50));
create table if not exists t_er_dailyloandetail (fid bigint, fsourcebillid bigint);
