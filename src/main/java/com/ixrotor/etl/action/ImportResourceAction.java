/*
 * Imports one or more zipped resource packages named in a request. Each package is unpacked into a
 * scratch folder. A resource tree in raq.xml gets new ids and is placed under a target resource,
 * and data source, dataset and alias rows from raq2.xml are written to the database together with
 * dataset config files. execute drives the loop: per package, init and analyzeParams refresh the
 * reader, writer, connection and paths and copy them into paramsMap, which RmResFacade reads. The
 * cover flag decides whether rows that already exist are deleted and reinserted or left as they
 * are.
 */
package com.ixrotor.etl.action;

import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.etl.action.facade.RmResFacade;
import com.ixrotor.etl.action.rmres.util.DBUtils;
import com.ixrotor.etl.action.rmres.util.IOProvider;
import com.ixrotor.etl.action.rmres.util.RmDataUtil;
import com.ixrotor.etl.action.rmres.util.T_alias_dataset;
import com.ixrotor.etl.action.rmres.util.T_dataset;
import com.ixrotor.etl.action.rmres.util.T_datasource;
import com.ixrotor.etl.action.rmres.util.ZipUrils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.util.ConnectionManager;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 导入资源
 *
 */
public class ImportResourceAction {

    /**
     * Separator for local paths; addxmlfile later turns backslashes into forward slashes, so both
     * forms can reach the writer path logic.
     */
    private String fileSeparator = File.separator;


    private IDataWriter writer;
    private IDataReader reader;


    /**应用，站点下本地物理路径*/
    private String localAppAbsoluteDir = "";
    /**
     * Root of the scratch area under the application's physical path; middleDir is its "middleDir"
     * subfolder, where each zip is unpacked and deleted again.
     */
    public String localTempDir = "";
    private String middleDir = "";
    private String targetResId="";


    private String targetZipName = "";
    private String zipFilePath = "";
    private String localDatasourceName ="";

    /**
     * When true, createData uses localDatasourceName for every dataset and skips inserting the
     * package's data source row.
     */
    private boolean removeType;

    /**
     * True only when the sameName parameter is exactly "true"; then matching datasource, dataset
     * and alias rows are deleted and reinserted, and dataset files are rewritten.
     */
    private boolean cover;

    private String Xmlname = "";

    private Connection DbConn;
    /**
     * Shared with RmResFacade and its type handlers; setParamsMap overwrites the same keys for
     * each package, and the facade may replace "conn" or add keys such as "resInfo".
     */
    private Map paramsMap = new HashMap();


    public void execute(HttpServletRequest request) throws Exception {
        // The decoded parameter is a semicolon-separated list of zip paths: "a.zip;b.zip" gives
        // two passes, while ";b.zip" gives an empty first entry that analyzeParams rejects, ending
        // the whole import.
        String fileName = Base64Util.Base64Decode(request.getParameter("sourceFilePath"));

        String sameName = request.getParameter("sameName");
        this.cover = "true".equals(sameName);
        String[] files = fileName.split(";");
        try {
            for(int j=0;j<files.length;j++){
                zipFilePath = files[j];
                //初始化
                init(request);
                try {
                    //解压文件,返回名为raq.xml的资源文件
                    ZipUrils.jieyaZip(zipFilePath, middleDir);
                    // raq.xml is optional; the tree is first given new ids under targetResId, and
                    // rmAllRes then runs on that already modified document.
                    if(new File(middleDir+fileSeparator+"raq.xml").exists()) {
                        Document doc = ZipUrils.loadXML(middleDir+fileSeparator+"raq.xml");
                        doc = RmResFacade.modifyAllRes(doc, paramsMap);
                        Logger.debug(doc.asXML());
                        RmResFacade.rmAllRes(doc, paramsMap);
                    }

                    // Each child of the raq2.xml root is one data element holding a datasource and
                    // its datasets, handled in document order.
                    if(new File(middleDir+fileSeparator+"raq2.xml").exists()){
                        Document doc2 = ZipUrils.loadXML(middleDir+fileSeparator+"raq2.xml");
                        Element rootElement = doc2.getRootElement();
                        List<Element> datas = rootElement.elements();
                        for(int i=0;i<datas.size();i++){
                            Element dataElement = datas.get(i);
                            createData(dataElement,sameName);
                        }
                    }
                } finally {
                    //删除文件夹，下一个压缩包从空目录开始
                    ZipUrils.delFileOrDerectory(middleDir);
                }
            }
        } finally {
            // Runs in the outer finally so the connection is closed even when a package throws; an
            // exception from one package also skips every package after it.
            close();
        }
    }

    /**
     * 初始化
     */
    private void init(HttpServletRequest request) throws Exception{
        // Called once per package, so each pass takes a fresh reader, writer and current
        // connection before the paths are recomputed.
        reader = IOProvider.getInputProvider();
        writer = IOProvider.getOutputWriter();
        DbConn = ConnectionManager.getCurrConnection();
        analyzeParams(request);
    }

    private void analyzeParams(HttpServletRequest request) throws Exception{
        // A blank entry in the path list is fatal rather than skipped.
        if(null==zipFilePath||"".equals(zipFilePath)){
            throw new Exception("没有参数信息");
        }
        // Id of the resource under which the imported tree is placed; modifyAllRes parses it as a
        // long.
        targetResId = Base64Util.Base64Decode(request.getParameter("resourceDir"));
        localAppAbsoluteDir = PathUtils.getAppPhyPath();
        // For example, application path P gives P/mis2/etl/otherFiles, and middleDir becomes
        // P/mis2/etl/otherFiles/middleDir.
        localTempDir = PathUtils.getAppPhyPath()+fileSeparator+"mis2"+fileSeparator+"etl"+fileSeparator+"otherFiles";
        middleDir = localTempDir + fileSeparator + "middleDir";
        localDatasourceName = "";
        setParamsMap();

    }

    private void setParamsMap(){
        paramsMap.put("conn", DbConn);
        paramsMap.put("reader", reader);
        paramsMap.put("writer", writer);
        paramsMap.put("targetResId", targetResId);
        paramsMap.put("appAbsoluteDir",localAppAbsoluteDir);
        // The "localTempDir" key holds middleDir, the unpack folder, not the localTempDir field.
        paramsMap.put("localTempDir", middleDir);
    }

    private void createData(Element dataElement,String sameName)throws Exception{
        Element datasourceElement = (Element) dataElement.selectSingleNode("datasource");

        String DatasourceName="";
        if(this.removeType){
            DatasourceName = localDatasourceName;
        }else{
            DatasourceName=dataElement.attributeValue("name");
            insertDatasource(datasourceElement);
        }
        List<Element> datasets = dataElement.elements("dataset");
        for(int i=0;i<datasets.size();i++){
            Element datasetElement = datasets.get(i);
            //插入表
            boolean hasTheSame =insertDataset(datasetElement,DatasourceName);
            insertAlias(datasetElement ,DatasourceName);
            if(hasTheSame&&!cover){
                continue;
            }
            //读取xml文件更新内容
            addxmlfile(datasetElement,DatasourceName);
            //写json文件
            addjsonfile(datasetElement,DatasourceName);
        }
    }


    /**
     * 添加别名
     * @param datasetElement
     * @param datasourceName
     */
    private void insertAlias(Element datasetElement, String datasourceName){
        // Alias_DataSet is optional; without it no alias row is touched.
        Element element = (Element) datasetElement.selectSingleNode("Alias_DataSet");
        if(element==null){
            return;
        }
        T_alias_dataset alias = RmDataUtil.getAliasDatasetTableModle(element);
        /*插入的sql*/
        String sql =RmDataUtil.getInsertSQL(alias);
        /*查询是否存在及删除的sql*/
        String selectSql = "select * from t_alias_dataset where a_name=? and "
                + "datasource_name=? and dataset_name=?";
        String deleteSql="delete from t_alias_dataset where a_name=? "
                +"and datasource_name=? and dataset_name=?";
        ResultSet rs;
        try {
            // A row matches on the a_name, datasource_name and dataset_name triple; a match
            // without cover is left alone, and any SQLException is printed and swallowed so the
            // import goes on.
            rs = executeQuery(selectSql, alias.getA_name(), alias.getDatasource_name(), alias.getDataset_name());

            if(rs.next()){
                if(cover){
                    executeUpdate(deleteSql, alias.getA_name(), alias.getDatasource_name(), alias.getDataset_name());
                    DBUtils.executeUpdate(DbConn, sql, RmDataUtil.getInsertValues(alias));
                }
            }else{
                DBUtils.executeUpdate(DbConn, sql, RmDataUtil.getInsertValues(alias));
            }
            // Closing the statement from executeQuery also closes this result set.
            rs.getStatement().close();
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    /**
     * 添加json文件
     * @param datasetElement
     * @param datasourceName
     * @throws Exception
     */
    private void addjsonfile(Element datasetElement,String datasourceName) throws Exception{

        // The json text is written verbatim to the path in its name attribute through the writer;
        // the dataset's type child decides the encoding.
        Element jsonElement = (Element) datasetElement.selectSingleNode("json");
        if(jsonElement != null){
            String text = jsonElement.getText();
            String path = jsonElement.attributeValue("name");
            byte[] b = null;

            String type = datasetElement.selectSingleNode("type").getText();
            // Only type "txt" is encoded as GBK; "xml" and every other type become UTF-8.
            if("txt".equals(type)){
                b = text.getBytes("GBK");
            }else if("xml".equals(type)){
                b  = text.getBytes("UTF-8");
            }else{
                b  = text.getBytes("UTF-8");
            }
            writeFile(path, b);
        }

    }



    /**
     * 更新xml文件
     * @param datasetElement
     * @param datasourceName
     * @throws Exception
     */
    private void addxmlfile(Element datasetElement,String datasourceName) throws Exception{

        // getUpdateElement first rewrites the nested dataset's name, datasource and file path in
        // place.
        Element xmlElement = getUpdateElement(datasetElement,datasourceName);
        if(xmlElement != null){
            //生成本地xml文件
            Element textElement = (Element)xmlElement.elements().get(0);

            String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \r\n"+textElement.asXML();
            String olddatasourceName = datasetElement.selectSingleNode("datasource_name").getText();
            // No separator is added before the name attribute, so that attribute supplies the
            // leading separator of the path inside middleDir.
            String localpath = this.localTempDir+this.fileSeparator+"middleDir"+xmlElement.attributeValue("name");
            String path = localAppAbsoluteDir+fileSeparator+xmlElement.attributeValue("name");
            // Normalizes the target, e.g. "app\cfg//old.sales.xml" becomes
            // "app/cfg/old.sales.xml", so the split at the last "/" finds the file name.
            path = path.replaceAll("\\\\", "/");
            path = path.replaceAll("//", "/");
            String filepath = path.substring(0, path.lastIndexOf("/")+1);
            String filename = path.substring(path.lastIndexOf("/")+1);
            // The old source name is used as a regex: old "src1" and new "src2" turn
            // "src1.sales.xml" into "src2.sales.xml".
            filename = filename.replaceAll(olddatasourceName, datasourceName);
            // The content is written to the scratch folder first and then copied through the
            // writer.
            ZipUrils.writeFileUTF8(text, localpath);
            File xmlFile = new File(localpath);
            if(xmlFile.exists()){
                InputStream is = new FileInputStream(xmlFile);
                path = filepath+"/"+filename;
                // Strips the application's real path so the writer receives a path relative to the
                // application.
                path = path.replace(PathUtils.getAppRealPath(),"");
                OutputStream os = writer.getOutputStream(path);
                IOProvider.writeFile(is, os);
                writer.updateFileLastModifyTime(path, new Date());
                is.close();
                os.close();
            }
        }
    }

    /**
     * 插入数据表
     * @param datasetElement
     * @param datasourceName
     * @throws SQLException
     */
    private boolean insertDataset(Element datasetElement,String datasourceName)throws SQLException{
        // The config file keeps its directory but is renamed to datasource.dataset.xml, e.g.
        // "/cfg/old.sales.xml" with datasource "ds2" and dataset "sales" becomes
        // "/cfg/ds2.sales.xml".
        boolean hasTheSame =false;
        T_dataset dataset =  RmDataUtil.getDatasetTableModle(datasetElement);
        /*重新设置xmlpath*/
        String configfile = dataset.getDataset_config_file();
        configfile = configfile.substring(0,configfile.lastIndexOf("/")+1)+datasourceName+"."+dataset.getDataset_name()+".xml";
        dataset.setDataresource_name(datasourceName);
        dataset.setDataset_config_file(configfile);
        /*插入的sql*/
        String sql =RmDataUtil.getInsertSQL(dataset);
        /*查找是否有同名的表*/
        String selectSql= "select * from t_dataset where dataset_name=?";
        // The same-name check uses the dataset name alone, so a dataset of that name under any
        // datasource counts as existing.
        ResultSet rs = executeQuery(selectSql, datasetElement.attributeValue("name"));

        String deleteSql="delete from t_dataset where dataset_name=?";
        if(rs.next()){
            hasTheSame =true;
            if(cover){
                executeUpdate(deleteSql, datasetElement.attributeValue("name"));
                DBUtils.executeUpdate(DbConn, sql, RmDataUtil.getInsertValues(dataset));
            }
        }else{
            DBUtils.executeUpdate(DbConn, sql, RmDataUtil.getInsertValues(dataset));
        }
        rs.getStatement().close();
        return hasTheSame;
    }

    /**
     * 插入数据源
     * @param datasourceElement
     * @throws SQLException
     */
    private void insertDatasource(Element datasourceElement)throws SQLException{
        // Same check-then-insert pattern as insertDataset, keyed only on the datasource name; an
        // existing row is replaced only under cover.
        T_datasource datasource = RmDataUtil.getDatasourceTableModle(datasourceElement);
        /*插入的sql*/
        String sql = RmDataUtil.getInsertSQL(datasource);
        /*查找是否有同名的数据源*/
        String selectSql= "select * from t_datasource where name=?";
        ResultSet rs = executeQuery(selectSql, datasource.getName());

        String deleteSql = "delete from t_datasource where name=?";
        if(rs.next()){
            if(cover){
                executeUpdate(deleteSql, datasource.getName());
                DBUtils.executeUpdate(DbConn, sql, RmDataUtil.getInsertValues(datasource));
            }
        }else{

            DBUtils.executeUpdate(DbConn, sql, RmDataUtil.getInsertValues(datasource));
        }
        rs.getStatement().close();

    }
    /**
     * Requires xml and datasource_name children. It sets the nested dataset's name and datasource
     * attributes and the file text to the json path with the old source name replaced, then
     * returns the mutated xml element.
     */
    private static Element getUpdateElement(Element element,String datasource) {
    	Element otherfilElement = (Element)element.selectSingleNode("xml");
        Element dataset = (Element)otherfilElement.selectSingleNode("dataset");
        Element filePath = (Element)element.selectSingleNode("json");
        Element datasourceElement = (Element)element.selectSingleNode("datasource_name");
        String dataNmaeString = element.attributeValue("name");
        String sourceName = datasourceElement.getTextTrim();

        //修改xml的名字和存储路径
        String filePathString = "";
        if(filePath != null){
        	filePathString = filePath.attributeValue("name");
        }
        filePathString=filePathString.replaceAll(sourceName, datasource);
        if(dataset!=null){
            Element filElement = (Element)dataset.selectSingleNode("file");
            dataset.addAttribute("name", dataNmaeString);
            dataset.addAttribute("datasource", datasource);
            if(filElement!=null)
            	filElement.setText(filePathString);
        }

        return otherfilElement;
    }

    /**
     * Binds every parameter as a string in order; the statement stays open and callers close it
     * through the result set.
     */
    private ResultSet executeQuery(String sql, String... params) throws SQLException{
        PreparedStatement ps = DbConn.prepareStatement(sql);
        for(int i=0;i<params.length;i++){
            ps.setString(i+1, params[i]);
        }
        return ps.executeQuery();
    }

    /**
     * Unlike executeQuery, this closes its own statement, even when the update fails.
     */
    private void executeUpdate(String sql, String... params) throws SQLException{
        PreparedStatement ps = DbConn.prepareStatement(sql);
        try{
            for(int i=0;i<params.length;i++){
                ps.setString(i+1, params[i]);
            }
            ps.executeUpdate();
        }finally{
            ps.close();
        }
    }

    /**
     * Writes the whole byte array through the writer's stream for that path and closes it.
     */
    private void writeFile(String filePath,byte[] b)throws Exception{

        OutputStream os = writer.getOutputStream(filePath);
        os.write(b);
        os.close();

    }

    /**
     * Returns a two-item list: a length taken from available(), with 0 replaced by 1, and the open
     * stream, which the caller must close.
     */
    private List readFile(String filePath,String fileName)throws Exception{
        File file = new File(filePath+"/"+fileName);
        InputStream fis = new FileInputStream(file);
        List fileInfoList = new ArrayList();
        int length = fis.available();
        if(length == 0){
            length = 1;
        }
        //存储文件长度，输入流
        fileInfoList.add(length);
        fileInfoList.add(fis);

        return fileInfoList;
    }
    /**
     * 关闭数据库连接
     */
    private void close(){
        // Errors while closing are printed and not rethrown, so they cannot mask an exception from
        // execute.
        try {
            if(DbConn!=null&&!DbConn.isClosed()){
                DbConn.close();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

}
