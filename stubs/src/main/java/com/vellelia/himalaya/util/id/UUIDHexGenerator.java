// Stand-in for the maker's helper library: com.vellelia.himalaya.util.id.UUIDHexGenerator (random UUID as 32 hex characters).
package com.vellelia.himalaya.util.id;

import java.io.Serializable;
import java.util.UUID;

public class UUIDHexGenerator implements IIdentifierGenerator {

	public Serializable generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
