package com.mitera.rui.sdk;

/**
 * What a message check found: no message, or a message whose content is text or a URL.
 */
public enum RUIMessageType {
	/**
	 * URL wins when an answer holds both a url and a message line.
	 */
	NO_MESSAGE, TEXT, URL
}
