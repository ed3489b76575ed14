package com.zenrevan.mobileyes.objects;

import com.zenrevan.mobileyes.utils.Content;

import java.util.List;

/**
 * The Class MobilEyesSync.
 *
 * @param <T> the generic type
 */
public class MobilEyesSync<T extends Content> {

	/** The date. */
	public String	date	= "1970-01-01 00:00:00";

	/** The update. */
	public List<T>	update;

	/** The insert. */
	public List<T>	insert;

	/** The delete. */
	public List<Long>	delete;
}
