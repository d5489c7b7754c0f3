/*
 * Holds this package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.taldazo.alumni.bjungang;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.taldazo.alumni.bjungang.permission.C2D_MESSAGE";
	}
}
