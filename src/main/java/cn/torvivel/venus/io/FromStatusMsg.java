/*
 * Serializable carrier for a status notice about a user: the user's id, name and head icon, a
 * numeric code and the text that goes with that code. Every field is set by the one constructor
 * and can be replaced through its setter.
 */
package cn.torvivel.venus.io;

import java.io.Serializable;

public class FromStatusMsg implements Serializable {

	private static final long serialVersionUID = -4716252103191051764L;
	
	private Long id;
	
	private String name;
	
	private String head_icon;
	
	/**
	 * The numeric code and code_text are stored independently, so nothing here keeps the text in
	 * step with the code.
	 */
	private int code;
	
	private String code_text;
	
	

	/**
	 * @param id
	 * @param name
	 * @param head_icon
	 * @param code
	 * @param code_text
	 */
	public FromStatusMsg(Long id, String name, String head_icon, int code,
			String code_text) {
		this.id = id;
		this.name = name;
		this.head_icon = head_icon;
		this.code = code;
		this.code_text = code_text;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getCode_text() {
		return code_text;
	}

	public void setCode_text(String code_text) {
		this.code_text = code_text;
	}

	public String getHead_icon() {
		return head_icon;
	}

	public void setHead_icon(String head_icon) {
		this.head_icon = head_icon;
	}

	/**
	 * id is a boxed Long and may be null if it was built that way.
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	

}
