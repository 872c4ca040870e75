/*
 * Reports a session's study time to the server. postStudyProcess starts a background thread that
 * fetches the knowledge detail to refresh module.actualStudyHours. That thread then starts a
 * second one, which sends a PUT with the refreshed value plus this session's minutes to an online
 * or org URL chosen by module.source. A failed PUT that has seconds to report is saved as an
 * offline record through SubmitUnlineStudyTime; a 204 code deletes the matching record instead.
 * The module passed in is the caller's object, and it is updated in place.
 */
package com.velrotra.play.studyprocess;

import android.content.Context;
import android.util.Log;

import com.velrotra.App;
import com.velrotra.download.db.DBHelperDao;
import com.velrotra.download.db.DBHelperDaoImp;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.http.CommonException;
import com.velrotra.http.HttpUtils;
import com.velrotra.http.Urls;
import com.velrotra.util.SharedPreferencesUtil;
import com.velrotra.util.SubmitUnlineStudyTime;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StudyProcessRequest {

	private String url;

	private SharedPreferencesUtil spf;

	private int actualstudytime;
	private DBHelperDao mDbHelperDao;
	private StudyTimeModule module;
	
	public StudyProcessRequest(Context context,String url,StudyTimeModule module){
		this.url = url;
		this.module=module;
		spf = new SharedPreferencesUtil(context);
		mDbHelperDao = new DBHelperDaoImp(context);
	}
	
	/**
	 * The submit thread starts only after the fetch returns, so the PUT uses the refreshed
	 * actualStudyHours. If the fetch or the JSON parse fails, the old value stays.
	 */
	public void getActualstudyTime(final int studySecond){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = getVideoUrlById(module.kngid, module.source, module.packageID, module.mastid);
	    		if(result!=null){
	    			try {
	    				JSONObject video = new JSONObject(result);
	    				int actualStudyHours= video.getInt("actualStudyHours");
							StudyProcessRequest.this.module.actualStudyHours=actualStudyHours;
	    				System.out.println("actualstudyhours====="+module.actualStudyHours);
	    			} catch (Exception e) {
						e.printStackTrace();
	    			}
	    		}
				new Thread(new Runnable() {
							@Override
							public void run() {


								// Any source other than "online" goes to the org URL, built from
								// ORGID and USERID in preferences. packageID must be non-null in
								// the online branch.
								if (module.source.equals("online")) {//学习进度
									if (module.packageID.equals("")) {
										submitOnLineProgress(Urls.BaseApiUrl + "study/knowledges/" + module.kngid, studySecond, 0);
									} else {
										submitOnLineProgress(Urls.BaseApiUrl + "study/knowledges/" + module.kngid + "?packageID=" + module.packageID, studySecond, 0);
									}
								} else {
									submitOrgProgress(Urls.BaseApiUrl + "orgs/" + spf.getString("ORGID", "") + "/users/" + spf.getString("USERID", "") + "/knowledges/" + module.kngid, studySecond, 0);
								}
							}
						}).start();
			}
		}).start();
		

	}

	/**
	 * Chooses the URL by source: "org" uses the org detail path, and "online" uses the study path.
	 * masterId, plus packageId when set, is appended only when masterID is non-empty and differs
	 * from kngid. Any other source leaves the URL empty. Returns null if the request throws.
	 */
	public String getVideoUrlById(String kngid,String sourse,String packageId,String masterID) {
		String url = "";
		if(sourse.equals("org")){//文库
			//获取课程的url
        	url= Urls.BaseApiUrl+"orgs/"+ spf.getString("ORGID", "") +"/knowledges/findKnowledgeDetail/"+kngid;
        }else if(sourse.equals("online")){//网络在线
        	if(!packageId.equals("")){
        		if(masterID==null||masterID.equals("")||masterID.equals(kngid)){
        			url=Urls.BaseApiUrl+"study/knowledges/"+kngid;
        		}else{
        			url=Urls.BaseApiUrl+"study/knowledges/"+kngid+"?masterId="+masterID+"&packageId="+packageId;
        		}
        	}else{
        		if(masterID==null||masterID.equals("")||masterID.equals(kngid)){
        			url=Urls.BaseApiUrl+"study/knowledges/"+kngid;
        		}else{
        			url=Urls.BaseApiUrl+"study/knowledges/"+kngid+"?masterId="+masterID;
        		}
        	}
        	
        	
        }
        System.out.println("地址："+url);
        String result = null;
		try {
        	result = HttpUtils.getHttpRequestJson(url,spf.getString("TOKEN",""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void postStudyProcess(int totalStudySecond, int studySecond) {
		Log.e("StudyProcessRequest提交进度", "totalStudySecond = " + totalStudySecond + "--studySecond=" + studySecond);
		getActualstudyTime(studySecond);
	}
	/**
	 * Rounds seconds up to whole minutes: 125 gives 125/60 + 1 = 3, 120 gives 2, and 0 gives 0.
	 */
	public int getIntStudyTime(int studyTime){
		int time=studyTime%60;
		if(time==0){
			time=studyTime/60;
		}else{
			time=studyTime/60+1;
		}
		Log.e("time:",studyTime+"-----"+time+"----"+studyTime/60+"------"+studyTime%60);
		return time;
	}

	public void submitOnLineProgress(String url,int studySecond,int studysize){

		Map<String, Object> map= new HashMap<String, Object>();
		// The server total plus this session's minutes, for example 40 + getIntStudyTime(90) = 42.
		int studytime=module.actualStudyHours+getIntStudyTime(studySecond);
		if (null != module.packageID && !module.packageID.equals("")){
			map.put("packageID", module.packageID);
		}
		if (null != module.mastid && !module.mastid.equals("") && !module.mastid.equals(module.kngid)){
			map.put("masterID", module.mastid);
		}
		// userStudyPlanID must be non-null here.
		if(!module.userStudyPlanID.equals("")){
			map.put("userStudyPlanID", module.userStudyPlanID);
		}
		// A zero total leaves actualStudyHours out of the body.
		if(studytime!=0){
			map.put("actualStudyHours", studytime);
		}

		Log.e("----", "在线课url = " + url + "----map= " + map +"-----masterID="+module.mastid +"-----packageID="+module.packageID+"-----actualStudyHours="+studytime+"-----userStudyPlanID="+module.userStudyPlanID);
		String result = null;

		try{
			result = HttpUtils.putHttpRequestJson3(url, map, spf.getString("TOKEN", ""));
		}catch (CommonException e) {
			// Other failure codes save only this session's minutes, and only when studySecond is
			// non-zero. The 204 branch deletes a record built with the full total.
			if(e.getErrorCode()!=204){
				if(studySecond!=0){
					System.out.println("提交失败。。。。");
					StudyTimeModule studyModule = new StudyTimeModule(module.userId, module.kngid, getIntStudyTime(studySecond), module.source, module.mastid, module.packageID, module.actualStudyHours, module.userStudyPlanID);
					new SubmitUnlineStudyTime(App.getAppContext()).saveUnLineTime(studyModule);
				}
			}else{
				StudyTimeModule studyModule = new StudyTimeModule(module.userId, module.kngid, studytime, module.source, module.mastid, module.packageID, module.actualStudyHours, module.userStudyPlanID);
				new SubmitUnlineStudyTime(App.getAppContext()).deleteUnLineTime(studyModule);
			}
			e.printStackTrace();
		}
		System.out.println("提交进度更新成功！" + result);

	}

	public void submitOrgProgress(String url,int studySecond,int studysize){

		Map<String, Object> map= new HashMap<String, Object>();
		// Same body and failure handling as submitOnLineProgress; only the URL differs.
		int studytime=module.actualStudyHours+getIntStudyTime(studySecond);
		if (null != module.packageID && !module.packageID.equals("")){
			map.put("packageID", module.packageID);
		}
		if (null != module.mastid && !module.mastid.equals("") && !module.mastid.equals(module.kngid)){
			map.put("masterID", module.mastid);
		}
		if(!module.userStudyPlanID.equals("")){
			map.put("userStudyPlanID", module.userStudyPlanID);
		}
		if(studytime!=0){
			map.put("actualStudyHours", studytime);
		}

		Log.e("----", "文库url = " + url + "----map= " + map +"-----masterID="+module.mastid +"-----packageID="+module.packageID+"-----actualStudyHours="+studytime+"-----userStudyPlanID="+module.userStudyPlanID);
		String result = null;

		try{
			result = HttpUtils.putHttpRequestJson3(url, map, spf.getString("TOKEN", ""));
		}catch (CommonException e) {
			if(e.getErrorCode()!=204){
				if(studySecond!=0){
					System.out.println("提交失败。。。。");
					StudyTimeModule studyModule = new StudyTimeModule(module.userId, module.kngid, getIntStudyTime(studySecond), module.source, module.mastid, module.packageID, module.actualStudyHours, module.userStudyPlanID);
					new SubmitUnlineStudyTime(App.getAppContext()).saveUnLineTime(studyModule);
				}
			}else{
				StudyTimeModule studyModule = new StudyTimeModule(module.userId, module.kngid, studytime, module.source, module.mastid, module.packageID, module.actualStudyHours, module.userStudyPlanID);
				new SubmitUnlineStudyTime(App.getAppContext()).deleteUnLineTime(studyModule);
			}
			e.printStackTrace();
		}
		System.out.println("提交进度更新成功！" + result);

	}
}
