/*
 * Wraps a service response holding a list of UserInfo characters. Two factories build it from JSON
 * and differ only in which array key holds the entries. The private constructor passes the whole
 * object to ServiceCallback before the list is filled in.
 */
package cn.torvivel.venus.domain;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * 角色列表
 */
public class AvatarCharacterList extends ServiceCallback implements Serializable {
    public static final String TAG = AvatarCharacterList.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    private List<UserInfo> characterList = null;

    public AvatarCharacterList(){}

    private AvatarCharacterList(JSONObject json){
        super(json);
    }

    /**
     * A null json yields null rather than an empty wrapper; otherwise the character list is read
     * from the "results" array.
     */
    public static AvatarCharacterList fromJson(JSONObject json){
        if (json == null){
            return null;
        }
        AvatarCharacterList avatarCharacterList = new AvatarCharacterList(json);
        avatarCharacterList.setCharacterList(UserInfo.fromJsonArray(json.optJSONArray("results")));
        return avatarCharacterList;
    }

    /**
     * Same steps as fromJson, but the list is read from the "content" array instead of "results".
     */
    public static AvatarCharacterList fromJsonLocal(JSONObject json){
        if (json == null){
            return null;
        }
        AvatarCharacterList avatarCharacterList = new AvatarCharacterList(json);
        avatarCharacterList.setCharacterList(UserInfo.fromJsonArray(json.optJSONArray("content")));
        return avatarCharacterList;
    }

    public List<UserInfo> getCharacterList() {
        return characterList;
    }

    public void setCharacterList(List<UserInfo> characterList) {
        this.characterList = characterList;
    }
}
