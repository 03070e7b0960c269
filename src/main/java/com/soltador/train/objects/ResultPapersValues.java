/*
 * Two static lists, as-found and as-corrected, shared across the whole process and starting empty.
 */
package com.soltador.train.objects;

import java.util.ArrayList;

public class ResultPapersValues {

	public static ArrayList<ResultPaperObjects> AsFound = new ArrayList<ResultPaperObjects>();
	public static ArrayList<ResultPaperObjects> AsCorrected = new ArrayList<ResultPaperObjects>();

}
