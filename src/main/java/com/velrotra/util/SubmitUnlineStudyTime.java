/*
 * Keeps offline study-time records in a local database through DBHelperDao and later sends them
 * with StudyProcessRequest. Saving, updating and deleting each act on the DAO and then reload the
 * stored list, logging its size; submitUnLineTime reads the whole list and posts each entry on a
 * background thread.
 */
package com.velrotra.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.velrotra.download.db.DBHelperDao;
import com.velrotra.download.db.DBHelperDaoImp;
import com.velrotra.entity.StudyTimeModule;
import com.velrotra.play.studyprocess.StudyProcessRequest;

import java.util.List;

public class SubmitUnlineStudyTime {
    private DBHelperDao mDbHelperDao;
    private Context mContext;
   private SharedPreferencesUtil spf;
    public SubmitUnlineStudyTime(Context context) {
        mContext=context;
        spf=new SharedPreferencesUtil(mContext);

        // 初始化数据库操作
        mDbHelperDao = new DBHelperDaoImp(mContext);


    }


    //保存离线学习时长
    public void saveUnLineTime(StudyTimeModule module) {
        mDbHelperDao.saveUnLineStudyTime(module);
        List<StudyTimeModule> lines=getUnLineTime();
        Log.e("unline","保存"+lines.size());
    }


    //更新离线学习时长
    public void updateUnLineTime(StudyTimeModule module) {


        List<StudyTimeModule> list=getUnLineTime();
        for (StudyTimeModule m:list){
            // For each stored entry with the same kngid the new module is saved once: no match
            // writes nothing, and two matches save it twice.
            if (module.kngid.equals(m.kngid)){
                saveUnLineTime(module);
            }
        }
    }



    public void saveUnLineTimeList(List<StudyTimeModule> data) {

    }

    public List<StudyTimeModule> getUnLineTime() {
        List<StudyTimeModule> lineList=mDbHelperDao.getUnLineStudyTimes();
        Log.e("unline","获取"+lineList.size());

        return lineList;
    }

    public List<StudyTimeModule> deleteUnLineTime(StudyTimeModule module) {
        mDbHelperDao.deleteUnLineStudyTime(module);
        List<StudyTimeModule> lineList=getUnLineTime();
        // The returned list is the one read after deletion; the log reads the table a second time.
        Log.e("unline","删除"+getUnLineTime().size());
        return lineList;
    }

//提交离线学习时长
public void submitUnLineTime(final Context context){
    final List<StudyTimeModule> moduleList=getUnLineTime();

    // A null or empty list posts nothing and shows no toast.
    if (moduleList!=null&&moduleList.size()>0){
        System.out.println("-------");
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (StudyTimeModule module:moduleList){
                    StudyProcessRequest studyProcessRequest = new StudyProcessRequest(context,"",module);
                    // Each entry's studytime is sent multiplied by 60, so 5 becomes 300.
                    studyProcessRequest.postStudyProcess(0,module.studytime*60);
                }
            }
        }).start();         Toast.makeText(mContext,"离线学习时间已提交!",Toast.LENGTH_SHORT).show();
    }


}


}
