/*
 * Plain static slots with no logic: each is null, or false, until some code assigns it.
 */
package com.ralrelix.octopus;

/**
 * Fields of the version answer.
 */
public class Const {
	public static String HTTP_RESET;
	public static String HTTP_APPS;
	public static boolean SHOW_APPS;
	public static String URL_ADS_IMAGE;
}
