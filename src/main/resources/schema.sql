CREATE TABLE IF NOT EXISTS t_res (
  res_id INT PRIMARY KEY, res_order INT, res_fatherid INT, res_type INT, res_name VARCHAR(255),
  res_des VARCHAR(1000), res_path VARCHAR(2000), Res_HasPostil VARCHAR(50), res_isabsolute INT,
  res_isleaf INT, res_ismenu INT, res_creator VARCHAR(100), res_isencodepath INT, res_appointresid INT,
  res_gradepath VARCHAR(1000), res_isinherit INT, sys_statu INT, res_hasarg INT, res_showleaf INT,
  res_openwith INT, res_urltarget VARCHAR(100), res_createdate VARCHAR(50), res_modifydate VARCHAR(50),
  res_modifyuser VARCHAR(100), res_alias VARCHAR(255), res_domain_id INT, res_server_path VARCHAR(1000));
CREATE TABLE IF NOT EXISTS t_hyperlink (
  short_link VARCHAR(255) PRIMARY KEY, link_name VARCHAR(255), link_href VARCHAR(1000),
  link_descript VARCHAR(1000), link_isres INT);
CREATE TABLE IF NOT EXISTS T_Seq (Seq_ID VARCHAR(100) PRIMARY KEY, Seq_LastSeq INT, Seq_StartSeq INT);
CREATE TABLE IF NOT EXISTS t_datasource (
  name VARCHAR(255), config CLOB, update_time VARCHAR(50),
  sys_back1 VARCHAR(255), sys_back2 VARCHAR(255), sys_back3 VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_dataset (
  dataset_name VARCHAR(255), datasource_name VARCHAR(255), type VARCHAR(50), dataset_config_file VARCHAR(1000),
  update_time VARCHAR(50), sys_back1 VARCHAR(255), sys_back2 VARCHAR(255), sys_back3 VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_alias_dataset (
  a_name VARCHAR(255), datasource_name VARCHAR(255), dataset_name VARCHAR(255), alias VARCHAR(255),
  sys_back1 VARCHAR(255), sys_back2 VARCHAR(255), sys_back3 VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_component (
  component_id INT PRIMARY KEY, title VARCHAR(255), type VARCHAR(50), width VARCHAR(50), height VARCHAR(50),
  report_file VARCHAR(2000), param_file VARCHAR(1000), RESERVED VARCHAR(255), PREVIEWIMAGE_FILE VARCHAR(1000),
  COMPDESC VARCHAR(1000), SETPATH VARCHAR(1000), REFRESHTIME VARCHAR(50));
CREATE TABLE IF NOT EXISTS rt_component_res (RES_ID INT, COMPONENT_ID INT, RESERVED VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_dashboard (
  dbd_id INT PRIMARY KEY, name VARCHAR(255), style VARCHAR(1000), layout VARCHAR(4000), reserved VARCHAR(255));
CREATE TABLE IF NOT EXISTS rt_dbd_res (res_id INT, dbd_id INT, reserved VARCHAR(255));
CREATE TABLE IF NOT EXISTS rt_dbd_component (
  dbd_id INT, component_id INT, reserved VARCHAR(255), compx VARCHAR(50), compy VARCHAR(50),
  compw VARCHAR(50), comph VARCHAR(50));
INSERT INTO T_Seq SELECT 'T_Res.Res_ID', 1000, 1000 WHERE NOT EXISTS (SELECT 1 FROM T_Seq WHERE Seq_ID = 'T_Res.Res_ID');
INSERT INTO T_Seq SELECT 't_component.component_id', 1000, 1000 WHERE NOT EXISTS (SELECT 1 FROM T_Seq WHERE Seq_ID = 't_component.component_id');
INSERT INTO T_Seq SELECT 't_dashboard.dbd_id', 1000, 1000 WHERE NOT EXISTS (SELECT 1 FROM T_Seq WHERE Seq_ID = 't_dashboard.dbd_id');
