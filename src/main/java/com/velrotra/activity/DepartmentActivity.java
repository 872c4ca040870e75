/*
 * Declares an empty class with no members and no base type.
 */
package com.velrotra.activity;

public class DepartmentActivity 
	{

}
