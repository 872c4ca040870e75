/*
 * Callback that the study helper invokes once for every counted timer second.
 */
package com.velrotra.play.studyprocess;

public interface OnProgressListener {


     void getCurrentProgress();

}
