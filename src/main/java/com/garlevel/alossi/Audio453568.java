package com.garlevel.alossi;

/**
 * The audio screen of section 453568: the same screen as Audio450201.
 */
public class Audio453568 extends Audio450201 {
}
