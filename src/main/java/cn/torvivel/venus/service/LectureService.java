/*
 * Persists Lecture rows through an ORMLite RuntimeExceptionDao supplied by the caller; database
 * failures surface from create as unchecked exceptions.
 */
package cn.torvivel.venus.service;

import cn.torvivel.venus.domain.orm.Lecture;

import com.j256.ormlite.dao.RuntimeExceptionDao;

public class LectureService {
	private RuntimeExceptionDao<Lecture, Long> dao;

	public LectureService(RuntimeExceptionDao<Lecture, Long> dao) {
		this.dao = dao;
	}

	/**
	 * 创建群组
	 * 
	 * @param lecture
	 */
	public void create(Lecture lecture) {
		dao.create(lecture);
	}
	
}
