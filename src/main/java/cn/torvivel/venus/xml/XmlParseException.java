/*
 * A checked exception that signals a failed XML parse and carries only a message.
 */
package cn.torvivel.venus.xml;

/**
 * XML 解析失败
 */
public class XmlParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public XmlParseException(String message) {
		super(message);
	}
}
