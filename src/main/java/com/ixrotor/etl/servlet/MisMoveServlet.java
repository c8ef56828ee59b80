/*
 * Runs an export or import action chosen by the "action" request parameter and answers with a JSON
 * object. Its retValue is 0 on success, or 1 with errMessage if anything throws. GET requests go
 * through the same handling as POST.
 */
package com.ixrotor.etl.servlet;

import com.ixrotor.common.log.Logger;
import com.ixrotor.etl.action.ExportResourceAction;
import com.ixrotor.etl.action.ImportResourceAction;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class MisMoveServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;
  private static final String EXPORTRESOURCE = "exportResourceAction";
  private static final String IMPORTRESOURCE = "importResourceAction";

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html");
    // The request encoding must be set before any getParameter call, or parameters may not be
    // decoded as UTF-8.
    request.setCharacterEncoding("UTF-8");
    response.setCharacterEncoding("UTF-8");
    PrintWriter out = response.getWriter();
    String action = request.getParameter("action");
    String name = request.getParameter("name");
    JSONObject jsResult = new JSONObject();
    try {
      if (EXPORTRESOURCE.equals(action)) {
        Logger.info("进入导出步骤……");
        System.out.println("进入导出步骤……");
        ExportResourceAction export = new ExportResourceAction();
        export.execute(request);
      } else if (IMPORTRESOURCE.equals(action)) {
        ImportResourceAction importAct = new ImportResourceAction();
        importAct.execute(request);
      } else {
        // A missing (null) or unknown action ends up here, so the caller gets retValue 1 with this
        // message.
        throw new Exception("没有对应的操作：" + action);
      }
      // This line is reached only when the chosen action's execute returns without throwing.
      jsResult.put("retValue", 0);
    } catch (Exception e) { // 失败
      // A failure while building the error JSON is caught here, so the reply below is still
      // written.
      try {
        jsResult.put("retValue", 1);
        jsResult.put("errMessage", e.getMessage());
      } catch (JSONException e1) {
        e1.printStackTrace();
      }
      e.printStackTrace();
    }
    // This line is outside the try block, so the JSON reply is sent whether the action succeeded
    // or failed.
    out.println(jsResult.toString());

    out.flush();
    out.close();
  }

}
