package com.zenrevan.mobileyes.objects;

import java.lang.reflect.Field;

/**
 * The Class Child.
 */
public class Child {

	/** The field. */
	public Field field;

	/** The _class. */
	public Class _class;

	/** The id. */
	public Long id;
}
