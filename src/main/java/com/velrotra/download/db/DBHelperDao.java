package com.velrotra.download.db;

import com.velrotra.download.entity.Course;
import com.velrotra.download.entity.CourseWare;
import com.velrotra.download.entity.ThreadInfo;
import com.velrotra.entity.StudyTimeModule;

import java.util.List;

/**
 * 数据库抽象层
 */
public abstract interface DBHelperDao {

	/**
	 * 存储课程下载的信息.
	 * 
	 * @param courseId
	 * @param status
	 * @param title
	 * @param logo
	 * @param totalcount
	 * @param completeCount
	 * @param completesize
	 */
	public abstract void save(String courseId, int status,
							  String title, String logo, int totalcount, int completeCount,
							  Long completesize);

	/**
	 * 存储课件下载的信息.
	 *
	 * @param courseware
	 */
	public abstract void saveCourseWare(CourseWare courseware, String courseId);

	/**
	 * 存储课件下载的信息.
	 *
	 * @param courseware
	 */
	public abstract void saveAllCourseWare(List<CourseWare> courseware, String courseId);


	/**
	 * 更新课程下载状态.
	 *
	 * @param courseId
	 * @param status
	 * @param completeCount
	 * @param completesize
	 */
	public abstract void updateCourse(String courseId, int status, int completeCount, Long completesize);

	/**
	 * 更新课件下载状态.
	 *
	 * @param courseId
	 * @param downloadstatus
	 * @param completestatus
	 */
	public abstract void updateCourseWare(String courseId, int downloadstatus, long updateCurrentSize, long completestatus);

	/**
	 * 更新课件进度.
	 *
	 * @param courseId
	 * @param completestatus
	 */
	public abstract void updateCourseWareSize(String courseId, long updateCurrentSize, long completestatus);

	/**
	 * 删除课程
	 * @param courseId
	 */
	public abstract void deleteCourse(String courseId);

	/**
	 * 删除课件
	 * @param courseId
	 */
	public abstract void deleteCourseWare(String courseId);

	/**
	 * 根据课程ID，删除课件信息
	 * @param courseId
	 */
	public abstract void deleteAllCourseWare(String courseId);

	/**
	 * 根据课程ID，获取课件信息
	 * @param courseId
	 */
	public abstract List<CourseWare> getall(String courseId);

	/**
	 * 获取所有课程
	 * @return
	 */
	public abstract List<Course> getAllCourse();

	/**
	 * 获取单个课程
	 *
	 * @param courseId
	 * @return
	 */
	public abstract Course getallCourse(String courseId);

	/**
	 * 获取单个课件
	 *
	 * @param courseWareId
	 * @return
	 */
	public abstract CourseWare getCourseWare(String courseWareId);

	/**
	 * 获取所有课件
	 * @return
	 */
	public abstract List<CourseWare> getAllCourseWare();

	/**
	 * 根据课件Id查找课件
	 * @return
	 */
	public abstract CourseWare getCourseWareById(String downLoadId);

	/**
	 *  插入线程信息
	 * @param info
	 */
	public abstract void insertThread(ThreadInfo info);

	/**
	 * 删除线程
	 * @param url
	 */
	public abstract void deleteThread(String url);

	/**
	 * 更新数据
	 * @param id
	 * @param threadId
	 * @param completestatus
	 */
	public abstract void updateThread(String id, int threadId, int completestatus);


	/**
	 * 查询文件的下载的线程的信息
	 * @param id
	 */
	public abstract List<ThreadInfo> getThreads(String id);

	/**
	 * 查询文件的下载的线程数量
	 *
	 * @param id
	 * @return
	 */
	public abstract int getId(String id);

	/**
	 * 判断线程是否存在
	 * @param id
	 * @param threadId
	 * @return
	 */
	public abstract boolean isExists(String id, int threadId);

	/**
	 * 查询网络恢复时更改未完成的真实学习时间的学习记录
	 *
	 * @param kngI
	 * @return
	 */
	public abstract StudyTimeModule getUnLineStudyTime(String kngI);

	/**
	 * 查询网络恢复时更改未完成的真实学习时间的学习记录
	 *
	 * @return
	 */
	public abstract List<StudyTimeModule> getUnLineStudyTimes();
	/**
	 * 保存网络失败时未完成的真实学习时间的学习记录
	 *
	 * @param studyTime
	 */
	public abstract void saveUnLineStudyTime(StudyTimeModule studyTime);
	/**
	 * 删除网络恢复时更改未完成的真实学习时间的学习记录
	 *
	 * @param studyTime
	 */
	public abstract void deleteUnLineStudyTime(StudyTimeModule studyTime);
	/**
	 * 更新网络失败时未完成的真实学习时间的学习记录
	 *
	 * @param kngId
	 * @param studytime
	 * @param actualStudyHours
	 */
	public abstract void updateUnLineStudyTime(String kngId, int studytime, int actualStudyHours);

}
