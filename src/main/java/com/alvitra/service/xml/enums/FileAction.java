package com.alvitra.service.xml.enums;

/**
 * <p>
 * Title: FileAction.java
 * </p>
 * <p>
 * Description:
 * </p>
 * Enumeration file action to be performed.
 */
public enum FileAction {
	/**
	 * Action to be performed on a file: rename it or delete it.
	 */
	RENAME, DELETE;
}
