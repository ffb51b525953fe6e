/*
 * Serializable base type extended by the domain objects such as LogisticOrder and
 * LogisticOrderItem.
 */
package com.vellelia.dee.api;

import java.io.Serializable;

public abstract class BokeDeeObject implements Serializable {
    private static final long serialVersionUID = 1L;
}
