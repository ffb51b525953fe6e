/*
 * Empty class that declares no members.
 */
package com.vellelia.dee;

public class BokeDeeClientconstants {
}
