/*
 * ORMLite entity for discovery items saved locally for each user. Each row keeps a server default
 * (open) and an optional user choice (enabled). isVisible combines the two, and the user choice
 * wins when present.
 */
package cn.torvivel.venus.domain.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 本地保存的发现功能项（按用户区分）
 */
@DatabaseTable(tableName = "discovery")
public class Discovery implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The database generates this row id, separate from itemId, so rows for the same itemId under
	 * different userId values get distinct ids.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private Long id;

	@DatabaseField(columnName = "item_id")
	private Long itemId;

	@DatabaseField(columnName = "user_id")
	private Long userId;

	@DatabaseField(columnName = "label")
	private String label;

	@DatabaseField(columnName = "icon")
	private String icon;

	@DatabaseField(columnName = "introduction")
	private String introduction;

	@DatabaseField(columnName = "open")
	private Boolean open;  // 服务器设置的默认开放

	@DatabaseField(columnName = "enabled")
	private Boolean enabled;  // 用户设置的开关，未设置时为 null

	@DatabaseField(columnName = "ts")
	private Long ts;

	public Discovery() {
	}

	/**
	 * Leaves id null so that ORMLite assigns it on create.
	 */
	public Discovery(Long itemId, Long userId, String label, String icon, String introduction, Boolean open,
			Boolean enabled, Long ts) {
		this.itemId = itemId;
		this.userId = userId;
		this.label = label;
		this.icon = icon;
		this.introduction = introduction;
		this.open = open;
		this.enabled = enabled;
		this.ts = ts;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * itemId has no setter; only the full constructor sets it.
	 */
	public Long getItemId() {
		return itemId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public void setOpen(Boolean open) {
		this.open = open;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Long getTs() {
		return ts;
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}

	/**
	 * 用户设置过开关时以用户设置为准，否则看是否默认开放
	 */
	public boolean isVisible() {
		// Worked cases: enabled false with open true gives false; enabled null with open true
		// gives true; both null gives false.
		if (enabled != null) {
			return enabled;
		}
		// A null open counts as closed. This check also avoids the NullPointerException that
		// unboxing a null open would throw.
		return open != null && open;
	}
}
