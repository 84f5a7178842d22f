package com.garlevel.alossi;

/**
 * The audio screen of section 455098: the same screen as Audio455121.
 */
public class Audio455098 extends Audio455121 {
}
