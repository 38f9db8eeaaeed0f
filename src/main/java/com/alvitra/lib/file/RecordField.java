package com.alvitra.lib.file;

import java.util.ArrayList;
import java.util.List;

/** A field [start..end] of a record line (characters, or columns in delimited mode) and the paths its text is set at. */
public class RecordField {

	int start;
	int end;
	List<String> spaths = new ArrayList<>();
}
