/*
 * Declares an empty public class with no fields or methods.
 */
package com.zentaria.caa.ipebg.eprotal;

public class DataBindingInfo {

}
