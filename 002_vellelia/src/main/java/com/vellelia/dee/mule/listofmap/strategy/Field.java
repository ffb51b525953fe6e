package com.vellelia.dee.mule.listofmap.strategy;

/**
 * A field of a layer.
 */
public class Field {
}
