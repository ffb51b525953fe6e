// Stand-in for the maker's helper library: com.vellelia.himalaya.util.id.IIdentifierGenerator.
package com.vellelia.himalaya.util.id;

import java.io.Serializable;

public interface IIdentifierGenerator {

	Serializable generate();
}
