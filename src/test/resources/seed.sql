-- A folder (10) holding a complex report (11) with its file and a hyperlink; datasource ds1 with a
-- sql dataset (sales) and a txt dataset (notes), their config xml, data files and aliases.
insert into t_res(res_id,res_order,res_fatherid,res_type,res_name,res_des,res_path,Res_HasPostil,res_isabsolute,res_isleaf,res_ismenu,res_creator,res_isencodepath,res_appointresid,res_gradepath,res_isinherit,sys_statu,res_hasarg,res_showleaf,res_openwith,res_urltarget,res_createdate,res_modifydate,res_modifyuser,res_alias,res_domain_id,res_server_path) values
(10,1,0,256,'Sales folder','','','',0,0,1,'admin',0,0,'',0,0,0,0,0,'','2026-12-01','2026-12-01','admin','',0,''),
(11,1,10,18,'Sales report','','/reportJsp/showReport.jsp?raq=MTEucmFx','',0,1,1,'admin',0,0,'10',0,0,0,0,0,'','2026-12-01','2026-12-01','admin','',0,'/mis2/reportcenter/res/11.raq');
insert into t_hyperlink values('s11','Sales link','11','short link to the report',1);
insert into t_datasource values('ds1','<ds/>','2026-12-01','','','');
insert into t_dataset values('sales','ds1','sql','/mis2/dataManager/xml/ds1.sales.xml','2026-12-01','','','');
insert into t_dataset values('notes','ds1','txt','/mis2/dataManager/xml/ds1.notes.xml','2026-12-01','','','');
insert into t_alias_dataset values('default','ds1','sales','Sales data','','','');
insert into t_alias_dataset values('default','ds1','notes','Notes','','','');
