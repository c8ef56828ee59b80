/* Stand-in for the report engine's report definition as it reads it from a file. */
package com.runqian.report4.model;

public class ReportDefine2 extends ReportDefine {
}
