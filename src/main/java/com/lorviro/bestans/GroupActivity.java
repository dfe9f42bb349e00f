/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.lorviro.bestans;

public class GroupActivity  {

}
