/*
 * Concrete PDF viewer that supplies a PdfContext-backed decode service and drives the shared
 * study-time helper, starting it on each resume, pausing it on pause and destroying it with the
 * furthest page reached.
 */
package com.velrotra.pdf;

import android.util.Log;

import com.poqop.document.DecodeService;
import com.poqop.document.DecodeServiceBase;
import com.velrotra.play.studyprocess.StudyProcessHelper;

import org.vudroid.pdfdroid.codec.PdfContext;

public class PDFReaderActivity extends BaseViewerActivity {
	private final String TAG = PDFReaderActivity.class.getName();
	private StudyProcessHelper studyProcessHelper = null;
	@Override
	protected DecodeService createDecodeService() {
		return new DecodeServiceBase(new PdfContext());
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "--> onResume()");
		// onPause relies on this being set, which Android's resume-before-pause ordering provides.
		studyProcessHelper = StudyProcessHelper.getInstance();
		studyProcessHelper.create();
		studyProcessHelper.play();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Null only if the activity never resumed.
		if(studyProcessHelper != null)
			studyProcessHelper.destroy(lastpageindex);
		super.onDestroy();
	}

	public int getIntStudyTime(int studyTime){
		// Divides by 60 rounding up: 60 gives 1, 61 gives 2, 0 gives 0.
		int x = studyTime%60;
		if(x == 0){
			return  studyTime/60;
		} else {
			return studyTime/60 +1;
		}
	}

	@Override
	protected void onPause() {
		studyProcessHelper.pause();
		super.onPause();
	}

}
