package com.beldario.appid1443.map_module;

/**
 * Declares no members of its own, so all its behaviour comes from the superclass.
 */
public class ScribeApi extends org.scribe.a.a.b_2 {
}
