/*
 * Decodes an application/x-www-form-urlencoded string with the named charset. An unsupported
 * charset gives "" instead of an exception.
 */
package com.ixrotor.etl.action.rmres.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * <p>Title: 与字符串相关的方法 </p>
 * <p>Description: 与字符串相关的方法 </p>
 *
 */
public class StringUtil {
	
	/**
	 * URL编码字符串解码,编码不支持时返回空串
	 */
	
	public static String decodeFromUrl(String sourceStr,String code){
    	// Returned as is when decoding fails, so callers cannot tell an empty input from an
    	// unsupported charset.
    	String rtnStr = "";
    	try{
    		rtnStr = URLDecoder.decode(sourceStr,code);
    	}catch(UnsupportedEncodingException e){
    		e.printStackTrace();
    	}
		
		return rtnStr;
    }
}
