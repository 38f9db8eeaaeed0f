/*
 * Enumerates the two start file position values, HEAD and TAIL.
 */
package com.alvitra.service.file.evSource;

public enum StartFilePosition {
	HEAD,TAIL
}
