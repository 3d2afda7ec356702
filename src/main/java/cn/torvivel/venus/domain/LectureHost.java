package cn.torvivel.venus.domain;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 我主讲的讲座
 */
@DatabaseTable(tableName = "lecture_host")
public class LectureHost extends BaseLecture {

	private static final long serialVersionUID = 1L;

	/**
	 * ORMLite builds rows through this no-argument constructor when it reads the table.
	 */
	public LectureHost() {
	}
}
