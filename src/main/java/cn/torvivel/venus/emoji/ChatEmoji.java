/*
 * Holds one emoji entry: an int id, a face name and a character string. The grid adapter passes
 * the id to setImageResource.
 */
package cn.torvivel.venus.emoji;

public class ChatEmoji
{
    private int id;
    private String faceName;
    private String character;

    public String getCharacter() {
        return character;
    }

    public String getFaceName() {
        return faceName;
    }

    public int getId() {
        return id;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    public void setId(int id) {
        this.id = id;
    }
}
