/*
 * Wraps one AQuery instance, created from the given Context, to send parameterised requests. The
 * callback receives the response parsed as a JSONObject or as raw text.
 */
package com.solvidor.os.asynctasks;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import java.util.Map;

import org.json.JSONObject;

public class AqueryAsyncTask {
	private AQuery aquery;
	public AqueryAsyncTask(Context context){
		aquery=new AQuery(context);
	}
	public void async_post(String url,Map<String, Object> params,AjaxCallback<JSONObject> callback){
		// Logs the URL and parameters to standard output before sending. params must not be null.
		System.out.println("url::"+url+params.toString());
		aquery.ajax(url,params,JSONObject.class,callback);
	}
	public void async_postString(String url,Map<String, Object> params,AjaxCallback<String> callback){
		aquery.ajax(url,params,String.class,callback);
	}	

}
