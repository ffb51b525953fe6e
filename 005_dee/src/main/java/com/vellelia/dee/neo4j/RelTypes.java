/*
 * Enum constants used as Neo4j relationship types, named by their constant names.
 */
package com.vellelia.dee.neo4j;

import org.neo4j.graphdb.RelationshipType;

public enum RelTypes implements RelationshipType {
	INTERFACESERVICEDAY
}
