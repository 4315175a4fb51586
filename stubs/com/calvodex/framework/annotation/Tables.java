/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.annotation.Tables): the
 * tables a repository method declares that it reads and modifies. Kept at run time so that the
 * declaration can be read; the stand-in enforces no check with it.
 */
package com.calvodex.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tables
{
	String[] read() default {};

	String[] modify() default {};

	boolean ignoreReadCheck() default false;
}
