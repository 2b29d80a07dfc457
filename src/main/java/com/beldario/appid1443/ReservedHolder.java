/*
 * Declares an empty final class with no members.
 */
package com.beldario.appid1443;

public final class ReservedHolder {
}
